import javax.microedition.lcdui.Graphics;

/**
 * A ship: draws its frame for the aiming angle and its energy bar, and launches a comet along its
 * angle, or in shot mode 1 moves itself.
 */
final class Meter extends Comet
{
    int level;              //当前能量级别
    int damage;
    int angle;              //方向角度
    int power;              //发射力度
    boolean active;         //是否处于活动状态
    int shotMode;           //射击模式：0 发射彗星，1 移动飞船
    int nameId;
    int shots;              //射击次数
    int controller;
    int wins;
    int hits;
    static final int[][] gradientPalette = {
        // 红色渐变
        {0x800000, 0x500000},
        // 黄色渐变
        {0x808000, 0x505000},
        // 绿色渐变
        {0x008000, 0x005000}
    };

    /**
     * 绘制渐变能量条
     * 根据当前能量级别绘制带有渐变色的能量指示条
     * @param g 图形上下文
     * @param startX 起始X坐标
     * @param startY 起始Y坐标
     * @param length 能量条长度
     * @param startColor 渐变起始颜色（RGB格式）
     * @param endColor 渐变增量颜色（RGB格式，按位置比例叠加到起始颜色上）
     */
    private static void drawGradientBar(Graphics g, int startX, int startY, int length, int startColor, int endColor)
    {
        // Each column adds endColor scaled by i/length to startColor, one pixel at a time. For
        // length 10 at i=5, 0x500000 gives 0x280000.
        for (int i = 0; i < length; i++)
        {
            int currentColor = 0;
            
            // 计算当前颜色分量
            for (int j = 0; j < 3; j++)
            {
                // 提取增量颜色分量
                int endComponent = (endColor >> (j * 8)) & 0xFF;
                
                // 按位置比例计算当前颜色分量
                int component = endComponent * i / length;
                
                // 合并颜色分量
                currentColor |= component << (j * 8);
                
            }
            
            // Channels are added, not blended, so each startColor channel plus its increment must
            // stay within 0xFF or it carries into the next channel.
            g.setColor(startColor + currentColor);
             // 绘制单个像素
            g.fillRect(startX + i, startY, 1, 1);

        }
    }

    /**
     * 绘制能量计
     * 根据当前状态绘制能量计的指针和能量条
     * @param g 图形上下文
     */
    public final void draw(Graphics g)
    {
        if(level > 0)
        {
            //计量表指针的帧数
            int frames = Dialog.frameCount(imageId, 0);
            //随着角度的变化而变化
            frameIndex = (Dialog.normalizeAngle(angle + 90 + 180 / frames) * frames) / 360 + (nameId != 58 ? 0 : frames);
            //绘制看表指针
            Dialog.drawSprite(g, imageId, frameIndex, pixelX, pixelY, Graphics.HCENTER | Graphics.VCENTER);
            //能量条的显示
            int yOffset = pixelY + size / 2 + 1;
            int height = Math.max(1, Dialog.frameHeight(9) / 7);
            // If the bar would pass the bottom of the play area, it is drawn above the needle
            // instead.
            if(yOffset + height> GameScreen.areaHeight)
              yOffset = pixelY - size / 2 - height;
            // Level 0..32 is red, 33..65 yellow and 66 or more green. The clamp keeps levels over
            // 99 on green.
            int grade = Math.min(level / 33, gradientPalette.length - 1);
            for(int i = 0; i < height; i++)
            {   //更新渐变能量条
              // Bar width grows with level. For size 20 at level 50 it is 11 pixels, and it is at
              // least 1.
              drawGradientBar(g, pixelX - size / 2, yOffset + i, 1 + size * level / 100
                              , gradientPalette[grade][0],
                              gradientPalette[grade][1]);

            }
        }
    }

    /**
     * 创建子实体
     * 在模式0下创建能量拖尾（Comet对象），
     * 其他模式下设置当前实体的持续时间
     * @return 创建的子实体或当前实体
     */
    public final Comet launch()
    {
        Comet shot = this;
        int sinAngle = Dialog.sin(angle);
        int cosAngle = Dialog.cos(angle);
        //模式0时生成尾部实体
        if(shotMode == 0)
        {
            shot = new Comet(0);
            shot.fixedX = fixedX + ((size + 2) * cosAngle) / 2;
            shot.fixedY = fixedY + ((size + 2) * sinAngle) / 2;
            //激活由能量计形成的尾部
            shot.syncPixels();
            //尾部锚定到当前计量器
            shot.owner = this;
            //尾部的剩余时间
            shot.ttl = 500;
        }
        else
            //能量条的持续时间
            ttl = 60;
        //能量条的移动量计算
        shot.dx = (230 * power * cosAngle) / 100 / 100;
        // The velocity is 2.3 times power percent of the trig value. If sin/cos come back scaled,
        // dx and dy carry that same scale.
        shot.dy = (230 * power * sinAngle) / 100 / 100;
        return shot;
    }

    /**
     * 重置计量器状态
     */
    final void resetState()
    {
      //是否激活
      active = false;
      //设置方向角度
      angle = 0;
      //设置发射力度
      power = 50;
      //计量器的能量
      level = 0;
      //射击次数清零
      shots = 0;
      //命中次数清零
      hits = 0;
      //初始化射击模式
      shotMode = 0;
    }
    /**
     * 限制速度
     */
    final void clampVelocity()
    {
        // Each velocity component is clamped to ±65536 on its own, so the diagonal speed can
        // exceed that bound.
        if(dx > 65536)
          dx = 65536;
        else if(dx < -65536)
          dx = -65536;
        if(dy > 65536)
          dy = 65536;
        else if(dy < -65536)
          dy = -65536;
    }
    /**
     * 能量计创建
     */
    public Meter() {
      super(1);
      imageId = 9;
      resetState();
    }
    /**
     * 创建Meter副本
     * @param src
     */
    public Meter(Meter src) {
      // Speed, level and other state come from the reset in this(), not from src.
      this();
      //复制原属性
      fixedX = src.fixedX;
      fixedY = src.fixedY;
      power = src.power;
      angle = src.angle;
      shotMode = src.shotMode;
    }

}
;
