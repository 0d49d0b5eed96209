/*
 * Keeps static audio state: seven sound byte arrays that loadAll fills through Dialog.loadData,
 * one shared Player, and the index that player was built for. play builds a Player over a
 * ByteArrayInputStream when none exists or the index changes, and reuses it otherwise; indices 0
 * to 3 are MIDI and 4 to 6 are WAV. The class also fills unset screen sizes in Layouts from a
 * canvas and maps key codes to game actions.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    /** 是否启用声音 */
    static boolean enabled = false;
    /** 声音数据数组 */
    static byte[][] sounds;
    /** 当前播放的声音 */
    private static int currentSound = -1;
    public static Player player;
    static boolean sfxOn = true;

    static void prefetchMidi()
    {
        Player player1 = null;
        try
        {
            // Opens the device MIDI player, prefetches it and closes it at once; if any step
            // throws, the catch still tries to close it.
            player1 = Manager.createPlayer("device://midi");
            player1.prefetch();
            player1.close();
        }
        catch(Exception _ex) { try { player1.close(); } catch(Exception ignored) { } }
    }

    //初始化屏幕的高度和宽度
    static void initScreenSize(Canvas canvas) {
      // Only a dimension that is zero or negative is replaced, so sizes already set in Layouts are
      // kept.
      if(Layouts.screenWidth <=0 )
      {
        Layouts.screenWidth = canvas.getWidth();
      }
      if(Layouts.screenHeight <= 0)
      {
        Layouts.screenHeight = canvas.getHeight();
      }
    }

    //读取按键编码
    private static int readKeyCode(int index)
    {
        try
        {
            // An index past the end of Style.keyCodes throws, and the catch turns that into the
            // value 0xff00ff instead of an error.
            return Style.keyCodes[index];
        }
        catch(Exception _ex) { }
        return 0xff00ff;
    }

    //转换按键编码为游戏操作码
    static int mapKey(Canvas canvas, int keyCode)
    {
        // The configured keys are checked before the number pad, so keyCodes[0] gives FIRE even if
        // it equals a digit key.
        if(keyCode == Style.keyCodes[0])
          return Canvas.FIRE;
        if(keyCode == Style.keyCodes[1] || keyCode == Style.keyCodes[2])
          return 1000;
        switch(keyCode)
        {
        case Canvas.KEY_NUM2:
            return Canvas.UP;
        case Canvas.KEY_NUM4:
            return Canvas.LEFT;
        case Canvas.KEY_NUM5:
            return Canvas.FIRE;
        case Canvas.KEY_NUM8:
            return Canvas.DOWN;
        case Canvas.KEY_NUM6:
            return Canvas.RIGHT;
        }
        // Other digits, pound, star and configured keys pass through unchanged; anything else goes
        // to getGameAction, or 0 if that throws.
        if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR || keyCode == readKeyCode(2) || keyCode == readKeyCode(3))
          return keyCode;
        try
        {
            return canvas.getGameAction(keyCode);
        }
        catch(Exception _ex) { }
        return 0;
    }

    //加载所有声音文件
    public static void loadAll()
    {
        try
        {
            // A slot stays null when Dialog.loadData fails for it, because loadSound swallows the
            // Throwable.
            sounds = new byte[7][];
        }
        catch(Throwable _ex) { }
        for(int index = 0; index < 7; index++)
            loadSound(index);
    }

    //加载单个声音文件
    public static void loadSound(int index)
    {
        try
        {
            sounds[index] = Dialog.loadData(index);
        }
        catch(Throwable _ex) { }
    }

    //播放声音
    public static void play(int index)
    {
        playSound(index);
    }

    //获取声音文件的MIME类型
    private static String mimeType(int index)
    {
        // Index 2 gives "audio/midi" and index 5 gives "audio/x-wav".
        String mime = index <= 3 ? "midi": "x-wav";
        return new StringBuffer().append("audio/").append(mime).toString();
    }

    //创建输入流
    private static InputStream openStream(int index)
    {
        return new ByteArrayInputStream(getSoundData(index));
    }

    //获取声音数据
    private static byte[] getSoundData(int index)
    {
        return sounds[index];
    }

    //播放指定声音
    private static void playSound(int index)
    {
        // Nothing happens while sound is disabled or for an index of 7 or more.
        if(!enabled || index >= 7)
          return;
        try
        {
            // A WAV index always stops current playback, so replaying the same WAV builds a new
            // Player.
            if(index > 3)
              stopPlayback();
            // A MIDI index equal to currentSound with a live player reuses that player.
            if(player == null || currentSound != index)
            {
                stopPlayback();
                try
                {
                    player = Manager.createPlayer(openStream(index), mimeType(index));
                }
                catch(Exception _ex) { }
            }
            // While the game loop is paused the player is prepared but not started, yet
            // currentSound still records the index.
            if(!App.gameLoop.paused)
            {
              player.start();
            }
            currentSound = index;
        }
        catch(Exception _ex)
        {
            // Any failure clears currentSound, so the next call builds a new player.
            currentSound = -1;
        }
    }

    //停止播放
    public static void stopPlayback()
    {
        try
        {
            if(player != null)
            {
                // Each step has its own try, so a failing stop still lets deallocate and close
                // run.
                try
                {
                  player.stop();
                }
                catch(Exception _ex) { }
                try
                {
                  player.deallocate();
                }
                catch(Exception _ex) { }
                try
                {
                  player.close();
                }
                catch(Exception _ex) { }
                player = null;
            }
        }
        catch(Exception _ex) { }
        currentSound = -1;
    }
}
