/*
 * Runs the game as a MIDlet and holds its localized text table. The first start picks a locale,
 * reads the price, number and game code from the application properties into smsData, starts the
 * game loop on its own thread and shows its screen. Later starts only resume the loop, and pause
 * and destroy pass through to it. Texts come from a per-locale resource read by loadLocale and are
 * fetched through getText and formatText, which fill "%1%" and "%2%" placeholders.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {

   /**
    * Holds the price, number and game code in that order; an entry is null when its property is
    * absent.
    */
   static String[] smsData;

   static GameLoop gameLoop = null;

   static String  texts[];

   static App instance;

   protected final void startApp() {
      if (gameLoop == null) {
         instance = this;
         gameLoop = new GameLoop(this);
         // An index of -1 means no locale is stored yet, so one is picked from the properties;
         // otherwise the stored index selects it.
         if (GameLoop.localeIndex == -1) {
            chooseLocale();
         } else {
            loadLocale(Layouts.locales[GameLoop.localeIndex]);
         }
         readSmsProperties();
         new Thread(gameLoop).start();
         // Only the first start sets the screen: the display keeps it across a pause, and setting
         // it again would hide and pause the game once more.
         showScreen(gameLoop.getDisplayable());
      } else {
         // Any later startApp follows a pause, so the existing loop is resumed rather than
         // rebuilt.
         gameLoop.resume();
      }
   }

   final void showScreen(Displayable d) {
      Display.getDisplay(this).setCurrent(d);
   }

   protected final void pauseApp() {
      gameLoop.pause();
   }

   protected final void destroyApp(boolean unconditional) {
      if (gameLoop != null) {
         // Clearing the flag lets the loop thread end, and sound is stopped here as well.
         gameLoop.running = false;
         SoundPlayer.stopPlayback();
      }
   }

   final void quit() {
      this.destroyApp(false);
      this.notifyDestroyed();
   }

   /**
    * Tries the "Locale" application property, then the device locale, each cut to its first two
    * letters, then English; if none of them loads, the MIDlet ends.
    */
   private void chooseLocale() {
      String locale_property;
      if ((locale_property = this.getAppProperty("Locale")) != null
              && loadLocale(locale_property.substring(0, 2))) {
         return;
      }
      if ((locale_property = System.getProperty("microedition.locale")) != null
              && loadLocale(locale_property.substring(0, 2))) {
         return;
      }
      if (!loadLocale("en")) {
         notifyDestroyed();
      }
   }

   /**
    * Fills entry 79, which loadLocale never reads, with the upload header, and marks the menu
    * screen dirty so it redraws; mainMenu's row with text id 79 shows it.
    */
   static void enablePublicityText() {
      if (gameLoop.moreEnabled) {
         texts[79] = ScoreUploader.pubHeader;
         gameLoop.screens[GameLoop.SCR_MENU].dirty = true;
      }
   }

   private void readSmsProperties() {
      smsData = new String[3];
      smsData[0] = decodeEscapes(getAppProperty("SMSPrice"));
      smsData[0] = trimPrice(smsData[0]);
      smsData[1] = getAppProperty("SMSNumber");
      smsData[2] = getAppProperty("SMSGameCode");
   }

   // "#XXXX" is a four-digit hex character code, "##" a literal '#'
   private static String decodeEscapes(String s) {
      if (s == null) {
         return null;
      }
      StringBuffer sb = new StringBuffer(s.length());
      boolean state = false;
      int code = 0;
      int degree = 0;
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (state) {
            if (c == '#') {
               sb.append('#');
               state = false;
               continue;
            }
            // Digits weigh 0x1000, 0x100, 0x10, then 1, so "#0041" gives 4*16+1 = 65, 'A'; a
            // character outside the uppercase table adds nothing but still uses up a place.
            int offset;
            if ((offset = hexDigits.indexOf(c)) > 0) {
               code += offset * degree;
            }
            degree >>= 4;
            if (degree == 0) {
               sb.append((char) code);
               state = false;
            }
         } else {
            if (c == '#') {
               state = true;
               code = 0;
               degree = 0x1000;
               continue;
            }
            sb.append(c);
         }
      }
      return sb.toString();
   }

   // strips an optional "Cena:" prefix and everything from "Nagmi" on
   private static String trimPrice(String s) {
      int offset, start;
      try {
         if ((offset = s.indexOf("Nagmi")) == -1) {
            return s;
         } else {
            // For "Cena: 10 rub. Nagmi", this steps back over ". " before "Nagmi", and start skips
            // the prefix and the space, giving "10 rub".
            while (s.charAt(offset - 1) == ' ' || s.charAt(offset - 1) == '.') {
               offset--;
            }
         }
         start = (s.indexOf("Cena:") == -1) ? 0 : 5;
         while (s.charAt(start) == ' ') {
            start++;
         }
         return s = s.substring(start, offset);
      } catch (Exception e) {
      }
      return s;
   }

   /**
    * Reads a short count, then that many UTF strings from "text_xx.utf". Only the first load sizes
    * the array, so a later file with more entries fails and returns false.
    */
   static boolean loadLocale(String locale) {
      DataInputStream textStream;
      String textsFileName = "text_" + locale.toLowerCase() + ".utf";
      try {
         textStream = new DataInputStream(
                 new ByteArrayInputStream(Dialog.loadResource(textsFileName)));
         int size = textStream.readShort();
         if (texts == null) {
            texts = new String[size];
         }
         for (int i = 0; i < size; i++) {
            // entry 79 is set at runtime and not read from the file
            if (i == 79) {
               continue;
            }
            texts[i] = textStream.readUTF();
         }
         textStream.close();
      } catch (Exception e) {
         return false;
      }
      // Stores the position in Layouts.locales that startApp checks; a code missing from that
      // table leaves the index as it was.
      for (int i = 0; i < Layouts.locales.length; ++i) {
         if (Layouts.locales[i].equals(locale)) {
            GameLoop.localeIndex = i;
         }
      }
      return true;
   }

   /**
    * A negative id gives null; an id past the table, or no table loaded, gives "STR_" plus the id,
    * e.g. "STR_200".
    */
   public static String getText(int index) {
      if (index < 0) {
         return null;
      }
      try {
         return texts[index];
      } catch (Exception e) {
      }
      return "STR_" + index;
   }

   public static String formatText(int index, String f1) {
      return replacePlaceholder(
              getText(index), "%1%", f1);
   }

   public static String formatText(int index, String f1,
                                    String f2) {
      return replacePlaceholder(formatText(index, f1), "%2%", f2);
   }

   /**
    * Replaces every occurrence, searching again from the start after each one, so "a%1%b%1%" with
    * "X" gives "aXbX".
    */
   private static String replacePlaceholder(String source,
                                             String placeholder, String arg) {
      String text = source;
      while (text.indexOf(placeholder) >= 0) {
         int offset = text.indexOf(placeholder);
         String start = (offset > 0) ? text.substring(0, offset) : "";
         String end = "";
         if (offset + placeholder.length() < text.length()) {
            end = text.substring(offset + placeholder.length());
         }
         text = start + arg + end;
      }
      return text;
   }

   /**
    * Yields after the sleep until the clock shows the full delay, so an interrupted or early sleep
    * still waits the whole time.
    */
   public static void sleepMillis(int delay) {
      long start = System.currentTimeMillis();
      Thread.yield();
      try {
         Thread.sleep(delay);
      } catch (InterruptedException ie) { }
      while (System.currentTimeMillis() - start < delay) {
         Thread.yield();
      }
   }

   private static String hexDigits = "0123456789ABCDEF";
}
