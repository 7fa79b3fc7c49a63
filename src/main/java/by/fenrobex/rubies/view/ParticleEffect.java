/*
 * Runs a pool of ten sprite particles that either drift toward a target point while fading in, or
 * burst out from it and fade away. start spawns the pool only when the effect is idle; otherwise
 * it just swaps the target and mode. draw advances the particles at most once per 50 ms and then
 * paints them, and getDirtyRect reports the area they cover. The effect stays active while a
 * target is set or any particle is still visible, so passing a null destination to start lets a
 * running effect fade out and stop.
 */
package by.fenrobex.rubies.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import by.fenrobex.rubies.generator.ScreenAssets;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ParticleEffect {
    private Context context;

    /**
     * activeCount is how many pool entries the current run uses; later entries are skipped
     * everywhere.
     */
    private int activeCount;
    private boolean active;

    private boolean burst;
    private Point target;

    private List<Particle> particles;
    /**
     * maxSpeed and stepSize scale with the sprite width: a 60 px sprite gives 4 px per step and
     * 0.6.
     */
    private float maxSpeed;
    private int spawnHeight = 1;
    private float stepSize;
    private int spawnWidth = 1;
    private Drawable sprite;
    private Drawable sparkSprite;

    private Rect dirtyRect;
    private long lastUpdateTime;

    public ParticleEffect(Context context) {
        particles = new ArrayList<>(10);
        dirtyRect = new Rect();
        this.context = context.getApplicationContext();
        init();
    }

    private void drawParticles(Canvas canvas) {
        if (active) {
            for (int i = 0; i < activeCount; i++)
                particles.get(i).draw(canvas);
        }
    }

    private void init() {
        sprite = ScreenAssets.getInstance(context).getDrawable("g_ani_sp1");
        sparkSprite = ScreenAssets.getInstance(context).getDrawable("g_ani_sp2");

        this.stepSize = sprite.getIntrinsicWidth()/100f;
        this.maxSpeed = sprite.getIntrinsicWidth()/15f;

        active = false;
        for (int i = 0; i < 10; i++)
            particles.add(new Particle());
    }

    /**
     * Without a target the effect ends once every used particle has faded to alpha 0.
     */
    private void update() {
        if (active) {
            boolean stillActive = target != null;

            for (int i = 0; i < activeCount; i++) {
                Particle particle = particles.get(i);
                particle.update(target);
                if (particle.alpha > 0)
                    stillActive = true;
            }

            active = stillActive;
        }
    }

    private void spawn(Point[] points) {
        // At most 10 points may be given, the pool size. Missing or null entries spawn at a
        // random spot inside the spawn area.
        if (points != null)
            activeCount = points.length;
        else
            activeCount = particles.size();

        for (int i = 0; i < activeCount; i++) {
            Particle particle = particles.get(i);
            float x, y;
            if ((points == null) || (i >= points.length) || (points[i] == null)) {
                x = (float)Math.random()*spawnWidth;
                y = (float)Math.random()*spawnHeight;
            } else {
                x = points[i].x;
                y = points[i].y;
            }

            int size = sprite.getIntrinsicWidth();

            // Burst particles start together at the target with ten times the speed and full
            // alpha, so they burst outward.
            if (burst)
                size *= 10;

            particle.position = burst?(new PointF(target)):(new PointF(x, y));
            // Each axis is uniform in ±5% of size. A 40 px sprite gives ±2 px per step, or ±20
            // in a burst.
            particle.velocity = new PointF(
                    (float)(size*0.1*Math.random() - size*0.05),
                    (float)(size*0.1*Math.random() - size*0.05)
            );
            // Drifting particles start invisible and fade in; burst particles start fully visible,
            // spark included.
            particle.alpha = burst?1:0;
        }
    }

    public void draw(Canvas canvas) {
        // Steps only after more than 50 ms have passed since the last update, but paints on every
        // call.
        if (50-(TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - lastUpdateTime) < 0) {
            lastUpdateTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            if (active)
                update();
        }


        if (active)
            drawParticles(canvas);
    }

    /**
     * Union of each used particle's sprite and spark rectangles where they were last drawn,
     * widened by 10 px per side; a spark that wasn't drawn keeps its old spot. When inactive it is
     * an empty rect at its last corner.
     */
    public Rect getDirtyRect() {
        if (active) {
            Particle particle = particles.get(0);

            dirtyRect.set(particle.rect);
            dirtyRect.union(particle.sparkRect);

            for(int i = 1; i < activeCount; i++) {
                particle = particles.get(i);
                dirtyRect.union(particle.rect);
                dirtyRect.union(particle.sparkRect);
            }

            dirtyRect.left -= 10;
            dirtyRect.top -= 10;
            dirtyRect.right += 10;
            dirtyRect.bottom += 10;
        } else {
            dirtyRect.right = dirtyRect.left;
            dirtyRect.bottom = dirtyRect.top;
        }

        return dirtyRect;
    }

    public void setSpawnSize(int width, int height) {
        this.spawnWidth = width;
        this.spawnHeight = height;
    }

    /**
     * While active, only target and burst change and nothing respawns. A burst clears the target
     * after spawning, so its particles fade out instead of steering.
     */
    public void start(Point destination, Point[] source, boolean burst) {
        this.target = destination;
        this.burst = burst;
        if (!active) {
            spawn(source);
            active = true;
            if (burst)
                target = null;
        }
    }

    private class Particle {
        private Rect rect;
        private Rect sparkRect;
        private PointF position;
        private PointF velocity;
        private float alpha;

        Particle() {
            rect = new Rect(0, 0, sprite.getIntrinsicWidth(), sprite.getIntrinsicHeight());
            sparkRect = new Rect(0, 0, sparkSprite.getIntrinsicWidth(), sparkSprite.getIntrinsicHeight());
        }

        /**
         * The spark shows only above alpha 0.9, with its own alpha mapping 0.9–1 to 0–1, so 0.95
         * gives half strength.
         */
        private void draw(Canvas canvas) {
            if (alpha > 0.9) {
                drawSprite(canvas, sparkSprite, sparkRect, (float)((alpha - 0.9)*10));
            }

            drawSprite(canvas, sprite, rect, alpha);
        }

        private void drawSprite(Canvas canvas, Drawable drawable, Rect rect, float alpha) {
            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();

            // Centers the sprite on the position; getDirtyRect reads this placement.
            rect.offsetTo((int) position.x - w/2, (int)(position.y - h/2));

            drawable.setBounds(rect);
            drawable.setAlpha((int)(255*alpha));
            drawable.draw(canvas);
        }

        /**
         * Steering adds stepSize per axis toward the destination, and the step is positive when
         * the particle is level with it. If either component times 0.9 exceeds maxSpeed, both
         * shrink by 10%, which gives a gradual limit rather than a hard clamp.
         */
        public void update(Point destination) {
            if (destination != null) {
                int dx = (int)(position.x - destination.x);
                int dy = (int)(position.y - destination.y);

                float stepX = dx>0 ? -stepSize : stepSize;
                float stepY = dy>0 ? -stepSize : stepSize;

                velocity.offset(stepX, stepY);
                if ((Math.abs(velocity.x*0.9)>maxSpeed)||
                    (Math.abs(velocity.y*0.9)>maxSpeed)) {
                    velocity.x = (float)(velocity.x*0.9);
                    velocity.y = (float)(velocity.y*0.9);
                }

                // Fade-in takes 200 steps (about 10 s). Fade-out takes 20 steps, or 40 in a
                // burst.
                alpha += 0.005f;
                if (alpha > 1)
                    alpha = 1;
            } else {
                alpha -= burst?0.025f:0.05f;
                if (alpha < 0)
                    alpha = 0;
            }

            // A burst slows 5% per step, to about 36% of its start after 20 steps. Drifting
            // particles instead snap each axis, with 10% chance, to full maxSpeed in its current
            // direction; a zero component stays zero.
            if (burst) {
                velocity.x *= 0.95;
                velocity.y *= 0.95;
            } else {
                if (Math.random() < 0.1)
                    velocity.x = Math.signum(velocity.x)*maxSpeed;
                if (Math.random() < 0.1)
                    velocity.y = Math.signum(velocity.y)*maxSpeed;
            }
            position.offset(velocity.x, velocity.y);
        }
    }
}
