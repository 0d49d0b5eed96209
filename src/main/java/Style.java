import javax.microedition.lcdui.Font;

public interface Style {
    int[] titleColor = {102, 39, 4};
    int[] titleColorStep = {132, 50, 10};
    int[] commandTypes = {4, 2};
    int[] commandPriorities = {0, 1};
    int[] keyCodes = {0xFFFFFFFA, 0xFFFFFFF9, 0xFFFFFF, 0xFFFFFF};
    Font fontPlain = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font fontDefault = fontPlain;
}
