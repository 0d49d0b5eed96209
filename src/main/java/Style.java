/*
 * Shared UI constants: title colours and colour steps, the types and priorities of the two
 * commands, key codes, and the plain and small fonts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public interface Style {
    int[] titleColor = {102, 39, 4};
    int[] titleColorStep = {132, 50, 10};
    int[] commandTypes = {Command.OK, Command.BACK};
    int[] commandPriorities = {0, 1};
    int[] keyCodes = {0xFFFFFFFA, 0xFFFFFFF9, 0xFFFFFF, 0xFFFFFF};
    Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font fontDefault = fontPlain;
}
