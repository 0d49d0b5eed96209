import javax.microedition.lcdui.Font;

public interface Style {
    int[] sizeMain = {102, 39, 4};
    int[] sizeAlt = {132, 50, 10};
    int[] spacingPair = {4, 2};
    int[] stepPair = {0, 1};
    int[] paletteColors = {0xFFFFFFFA, 0xFFFFFFF9, 0xFFFFFF, 0xFFFFFF};
    Font fontPlain = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font fontDefault = fontPlain;
}
