import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Effect
{
    /** 帧列表 */
    static final int FRAME_TABLES[][] = new int[][] {
        // 精灵编号及帧序列
        {19, 0, 1, 2, 3},
        { 20,0,1,2,3}};

    int x, y;//位置坐标
    int kind;//效果类型（0/1:帧动画, 2:文本）
    int frame;//当前帧
    int frameCount;//总帧数
    int[] frames;//帧列表（帧动画效果用）
    Object payload;//文本内容(文本效果用)

    /**
     * 特殊效果对象
     * @param _kind
     * @param _x
     * @param _y
     * @param _payload
     */
    Effect(int _kind, int _x, int _y, Object _payload)
    {
        kind = _kind;
        x = _x;
        y = _y;
        this.payload = _payload;
        switch (kind) {
            case 2:
              //文本效果，设置帧范围为屏幕高度的1/4
              frame = 0;
              // A text effect lives for a quarter of the screen height, moving one pixel up per
              // advance.
              frameCount = (Layouts.screenHeight / 4);
              break;
            case 0:
            case 1:
              //设置为对应帧动画 从第1帧开始
              frames = FRAME_TABLES[kind];
              // Index 0 of the table holds the sprite id, so the frames start at index 1.
              frame = 1;
              frameCount = frames.length;
              break;
            default:
              break;
        }

    }
    /**
     * 特效绘制
     * @param g
     */
    public final void draw(Graphics g) {
      switch (kind) {
          case 0:
          case 1:
            //绘制当前帧
            Dialog.drawSprite(g, frames[0], frames[frame], x, y,
                                Graphics.HCENTER | Graphics.VCENTER);
            break;
            //文本显示
          case 2:
            String str = (String) this.payload;
            Font font = g.getFont();
            final int width = font.stringWidth(str);
            //根据 frame 和 frameCount 动态计算红色深度
            g.setColor(240 - frame * 176 / frameCount, 0, 0);
            //居中显示
            int scope = (x - width / 2);
            //前向边界，文字靠左
            if (scope < 0) {
              // The clamp on the right runs after the one on the scope, so text wider than the area
              // ends up right-aligned.
              scope = 1;
              }
            //后向边界，文字靠右
            if (scope + width > GameScreen.areaWidth) {
              scope = GameScreen.areaWidth - 1 - width;
              }
            //文本绘制
            g.drawString(str, scope, y,
                         Graphics.LEFT | Graphics.BOTTOM);
            break;
      }
    }
    /**
     * 是否播放完毕
     * @return
     */
    public final boolean advance() {
      boolean end;
      // Frame animations end when frame reaches the table length. Text also ends once it moves
      // above the top of the screen.
      if ((end = ++frame >= frameCount) == false) {
        switch (kind) {
            case 1:
            case 0:
              break;
            case 2:
              //文本显示每次向上移动
              end = --y < 0;
              break;
        }
      }
      return end;
    }
}
