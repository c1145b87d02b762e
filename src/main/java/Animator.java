/*
 * Moves a sprite back and forth along a horizontal strip and draws its current animation frame
 * through GameCanvas.sprites. reset puts an instance into state 13 and picks a sheet animation
 * from the shared direction and the mirrored pose. After that, update moves it one pixel per call
 * and reverses the direction at the strip's edges, and draw renders the frame and advances the
 * frame counter. direction, locked and bounced are static, so every instance reads and changes the
 * same values; setDirection drives them from outside.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator
{
    public int posX;
    public int posY;
    public int pose;
    /**
     * Chooses the branch taken by draw and update: reset sets 13, while 0 (the default) and 1 draw
     * through draw_walk and are ignored by update.
     */
    private int state;
    private boolean visible = true;
    private int sheetIndex;
    public int animId;
    public int frame;
    private boolean finished;
    /**
     * Counts draws spent on the current frame; it is compared with the sheet's frameWeight in
     * drawFrame.
     */
    private int frameTicks;
    private boolean loop = true;
    /**
     * -1 matches no direction, so the first stepRight or stepLeft always switches the animation.
     */
    private int facing = -1;
    private boolean mirrored = false;
    private boolean stopped = false;
    /**
     * 0 moves right and 1 moves left; it is shared by all instances and changed by setDirection
     * and by edge bounces.
     */
    private static int direction;
    private static boolean locked = false;
    public static boolean bounced = false;
    /**
     * Kept within -64..64 by update_stateless and stepped along with posX by stepRight and
     * stepLeft.
     */
    public int angle = 64;

    /* *************************************************************************
     * Logic
     ********************************************************************** */
    public final void reset(int sprite, int x, int y, int pose)
    {
        this.state = 13;
        this.pose = 0;

        if (this.state != 1 && this.state == 13)
        {
            int apose = pose;
            int ax = x;

            Animator anim = this;
            // Only pose 1 is mirrored; a reset with another pose clears it.
            anim.mirrored = false;
            if (apose == 1)
            {
                anim.mirrored = true;
            }
            anim.pose = apose;

            anim.bounced = false;
            // facing copies the shared direction, so the next update does not call setAnimation
            // again for the animation chosen here.
            anim.facing = anim.direction;
            if (anim.direction == 0)
            {
                if (anim.mirrored)
                        anim.setSheetAnimation(5);
                else    anim.setSheetAnimation(0);
            }
            else if (anim.direction == 1)
            {
                if (anim.mirrored)
                        anim.setSheetAnimation(6);
                else    anim.setSheetAnimation(1);
            }

            anim.posX = ax;
            anim.posY = 92;
        }
    }

    /**
     * 2 only locks movement and keeps the old direction; any other value unlocks and becomes the
     * direction, so setDirection(2) then setDirection(1) resumes moving left.
     */
    public static void setDirection(int d)
    {
        if (d == 2)
        {
            locked = true;
        }
        else
        {
            locked = false;
            direction = d;
        }
    }

    public static boolean isLocked()
    {
        return locked;
    }

    public static int getDirection()
    {
        return direction;
    }

    public final void stepRight()
    {
        if (facing != 0)
        {
            setAnimation(5);
            facing = 0;
        }
        posX++;
        angle ++;
    }

    public final void stepLeft()
    {
        if (facing != 1)
        {
            setAnimation(6);
            facing = 1;
        }
        posX--;
        angle --;
    }

    public final void stop()
    {
        stopped = true;
    }

    public final boolean isStopped()
    {
        return stopped;
    }

    public final void draw()
    {
        if (visible == false)
        {
            return;
        }

        switch (state)
        {
            case 13:
            {
                draw_stateless();
                break;
            }
            case 1:
            case 0:
            {
                draw_walk();
                break;
            }
        }
    }

    public final void update()
    {
        switch (state)
        {
            case 13:
            {
                update_stateless();
                break;
            }
        }
    }

    /* *************************************************************************
     * State: stateless
     ********************************************************************** */
    private void draw_stateless()
    {
        drawFrame(posX, posY);
    }

    private void update_stateless()
    {
        Animator anim = this;
        if (anim.mirrored)
        {
            // mirrored sprites keep their position
            if (anim.facing == 0)
            {
                if (direction == 0 && !locked)
                {
                    anim.posX = anim.posX;
                }
                else if (direction == 1 && !locked)
                {
                    anim.posX = anim.posX;
                }
            }
            else if (anim.facing == 1)
            {
                if (direction == 1 && !locked)
                {
                    anim.posX = anim.posX;
                }
                else if (direction == 0 && !locked)
                {
                    anim.posX = anim.posX;
                }
            }
        }
        else if (direction == 0)
        {
            // facing is updated even while locked, so the animation turns to match the direction
            // but posX stays put.
            if (anim.facing != 0)
            {
                anim.setAnimation(0);
                anim.facing = 0;
            }
            if (!locked)
            {
                anim.posX ++;
            }
        }
        else if (direction == 1)
        {
            if (anim.facing != 1)
            {
                anim.setAnimation(1);
                anim.facing = 1;
            }
            if (!locked)
            {
                anim.posX --;
            }
        }

        // Wraps the angle by one turn of 128: 65 becomes -63 and -65 becomes 63.
        if (anim.angle < -64)
        {
            anim.angle += 128;
        }
        else if (anim.angle > 64)
        {
            anim.angle -= 128;
        }
        anim.angle %= 128;

        // Because direction is static, one instance reaching posX 124 turns every instance left;
        // bounced stays true until a reset clears it.
        if (anim.posX > 123)
        {
            anim.direction = 1;
            anim.bounced = true;
        }
        else if (anim.posX < 5)
        {
            anim.direction = 0;
            anim.bounced = true;
        }
    }

    /* *************************************************************************
     * Animation frames
     ********************************************************************** */
    public final void setAnimation(int id)
    {
        // Repeating the current id returns early, so calling this on every step does not restart
        // the animation; the sheet index is left unchanged.
        if (id == animId)
        {
            return;
        }

        animId = id;
        frame = 0;
        frameTicks = 0;
        finished = false;
    }

    public final boolean isFinished()
    {
        return finished;
    }

    /**
     * Unlike setAnimation, this also forces sheet 24 and restarts the animation when only the
     * sheet differs.
     */
    private void setSheetAnimation(int id)
    {
        if (id == animId && sheetIndex == 24)
        {
            return;
        }

        sheetIndex = 24;
        animId = id;
        frame = 0;
        frameTicks = 0;
        finished = false;
    }

    private void drawFrame(int x, int y)
    {
        Animator anim = this;
        int sheet = anim.sheetIndex,
            n = anim.animId;
        Graphics g = GameCanvas.graphics;
        if (g != null)
        {
            GameCanvas.sprites[sheet].drawAnimFrame(g, n, anim.frame, x, y, 0, 0);
        }

        // advance the frame counter
        anim = this;
        sheet = anim.sheetIndex;
        n = anim.animId;
        // finished is true only for the single draw on which the last frame is passed.
        anim.finished = false;

        // frameWeight is the number of draws per frame: with weight 3, draws one and two raise
        // frameTicks to 1 and 2, and the third moves to the next frame and sets it back to 0.
        // Weight 0 holds the frame.
        int ticks = GameCanvas.sprites[sheet].frameWeight(n, anim.frame);
        if (ticks != 0)
        {
            anim.frameTicks++;
            if (ticks <= anim.frameTicks)
            {
                anim.frameTicks = 0;
                anim.frame++;
                if (anim.frame >= GameCanvas.sprites[sheet].getFrameCount(n))
                {
                    // Without looping, the index falls back to the last valid frame.
                    anim.frame = (anim.loop ? 0 : anim.frame - 1);
                    anim.finished = true;
                }
            }
        }
    }

    private void draw_walk()
    {
        // A pose of 0 or more forces that frame on the shared sheet before drawing.
        if (pose >= 0)
        {
            GameCanvas.sprites[sheetIndex].setFrame(pose);
        }
        drawFrame(posX, posY);
    }

}
