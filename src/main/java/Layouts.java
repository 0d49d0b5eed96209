/**
 * Static tables: the menus' rows {text id, target screen, icon frame, shown if not 0}, the frame
 * grid of each image from 7, and the screen size.
 */
public final class Layouts implements Overlay {

   static final int[][] frameGrid = {
           {0,3},{0,3},
           {0,2},{1,1},
           {1,2},{1,1},
           {1,12},{3,1}
   };

   static int obstacleSize = 0;

   static final int[][] demoMenu = {
           {43,4,9},{44,25,24},
           {2,16,20}
   };

   static final int[][] mainMenu = {
           {77,13,1},{4,9,2},
           {14,8,10},{5,6,17},
           {79,28,18,1},{2,16,20,0}
   };

   static final int[][] sideMenu = {
           {58,5,21},{57,5,22},
           {1,13,19}
   };

   static final int[][] modeMenu = {
           {55,12,7},{56,5,8},
           {1,4,19}
   };

   static final int[][] continueMenu = {
           {21,5,0},{3,12,1},
           {1,13,19}
   };

   /**
    * Each of these rows is also used inside optionsMenu and pauseMenu, so the same array object is
    * shared; changing one changes all of them.
    */
   static final int[] musicItem = {8,32,3,1};

   static final int[] effectsItem = {10,32,5,1};

   static final int[][] optionsMenu = {
           {16,7,16},
           musicItem,effectsItem,
           {70,11,23,1},
           {1,4,19}
   };

   /**
    * The position in this list is what GameLoop.localeIndex stores, so reordering it changes which
    * saved locale gets loaded.
    */
   static final String[] locales = {"ru", "en"};

   static final int[][] languageMenu = {
           {67,9,26,1},{68,9,25,1},
           {1,9,19}
   };

   static final int[][] pauseMenu = {
           {21,5,0},{5,6,17},
           musicItem, effectsItem,
           {22,4,20}
   };

   static final int[][] onlineMenu = {
           {26,17,13},{36,18,12},
           {37,20,11},{1,4,19}
   };

   static int screenWidth = 0;

   static int screenHeight = 0;
}
