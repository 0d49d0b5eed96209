/**
 * Static tables of small integer rows, read by index elsewhere.
 */
public final class Layouts implements Overlay {

   static final int[][] sizeTable = {
           {0,3},{0,3},
           {0,2},{1,1},
           {1,2},{1,1},
           {1,12},{3,1}
   };

   static int counter = 0;

   static final int[][] cells = {
           {43,4,9},{44,25,24},
           {2,16,20}
   };

   static final int[][] settings = {
           {77,13,1},{4,9,2},
           {14,8,10},{5,6,17},
           {79,28,18,1},{2,16,20,0}
   };

   static final int[][] entries = {
           {58,5,21},{57,5,22},
           {1,13,19}
   };

   static final int[][] frames = {
           {55,12,7},{56,5,8},
           {1,4,19}
   };

   static final int[][] tiles = {
           {21,5,0},{3,12,1},
           {1,13,19}
   };

   /**
    * Each of these rows is also used inside positions and anchors, so the same array object is
    * shared; changing one changes all of them.
    */
   static final int[] sizeSmall = {8,32,3,1};

   static final int[] sizeLarge = {10,32,5,1};

   static final int[][] positions = {
           {16,7,16},
           sizeSmall,sizeLarge,
           {70,11,23,1},
           {1,4,19}
   };

   /**
    * The position in this list is what GameLoop.localeIndex stores, so reordering it changes which
    * saved locale gets loaded.
    */
   static final String[] locales = {"ru", "en"};

   static final int[][] flags = {
           {67,9,26,1},{68,9,25,1},
           {1,9,19}
   };

   static final int[][] anchors = {
           {21,5,0},{5,6,17},
           sizeSmall, sizeLarge,
           {22,4,20}
   };

   static final int[][] offsets = {
           {26,17,13},{36,18,12},
           {37,20,11},{1,4,19}
   };

   static int cursor = 0;

   static int mode = 0;
}
