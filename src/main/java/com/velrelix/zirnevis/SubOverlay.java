package com.velrelix.zirnevis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import androidx.media3.effect.BitmapOverlay;

import java.util.ArrayList;
import java.util.List;

/** {@link BitmapOverlay} библиотеки Media3: по времени кадра находит текущую реплику/слово
 *  и рисует её через {@link SubRenderer}. Битмап перерисовывается только при смене
 *  реплики, слова или снимка; иначе отдаётся закэшированный. Рисуем попеременно
 *  в два буфера. */
final class SubOverlay extends BitmapOverlay {
    /** Снимок реплик, стиля и флага водяного знака — копии, чтобы правки из UI не меняли
     *  данные посреди отрисовки. */
    static final class Snap {
        final List<Model.Cue> cues;
        final Model.Style style;
        final boolean watermark;
        Snap(List<Model.Cue> cues, Model.Style style, boolean watermark) {
            List<Model.Cue> c = new ArrayList<>();
            for (Model.Cue cue : cues) c.add(cue.copy());
            this.cues = c; this.style = style.copy(); this.watermark = watermark;
        }
    }

    private final int w, h;
    private volatile Snap snap;
    private int version;                         // растёт с каждым update(), входит в ключ кэша
    private String lastKey = "";
    private final Bitmap[] buf = new Bitmap[2];
    private int next;
    private Bitmap current, wm, empty;           // empty — общий прозрачный на все «голые» кадры

    SubOverlay(Snap snap, int w, int h) {
        this.snap = snap; this.w = w; this.h = h;
    }

    /**
     * Any update bumps the version, so the next frame is redrawn even if the cue and word indices
     * are unchanged.
     */
    void update(Snap s) { snap = s; synchronized (this) { version++; } }

    @Override
    public Bitmap getBitmap(long presentationTimeUs) {
        // The version is read before the snapshot, so a snapshot is never cached under a newer version.
        int version; synchronized (this) { version = this.version; }
        final Snap snap = this.snap;
        double t = presentationTimeUs / 1_000_000d;
        int ci = Model.cueIndex(snap.cues, t);
        // Mode 0 skips the word lookup, so the key then changes only per cue.
        int wi = (ci >= 0 && snap.style.mode != Model.MODE_PHRASE)
                ? Model.wordIndex(snap.cues.get(ci), t) : -1;
        // ключ кэша: снимок + реплика + слово
        String key = version + ":" + ci + ":" + wi;
        if (key.equals(lastKey) && current != null) return current;
        lastKey = key;
        // ни субтитра, ни водяного знака — отдаём общий пустой битмап
        if (ci < 0 && !snap.watermark) {
            // Never drawn into, so one bitmap serves every empty frame.
            if (empty == null) empty = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            return current = empty;
        }
        // Two buffers alternate, so a redraw never overwrites the bitmap returned just before.
        Bitmap b = buf[next];
        if (b == null) buf[next] = b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        next = 1 - next;
        Canvas canvas = new Canvas(b);
        // Buffers are reused, so old pixels are cleared to full transparency first.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (ci >= 0) {
            Model.Cue cue = snap.cues.get(ci);
            Bitmap sub = SubRenderer.draw(cue.t, cue.tr, snap.style,
                    snap.style.mode != Model.MODE_PHRASE ? wi : -1, w);
            // y-якорь — центр блока; блок не выходит за пределы кадра
            if (sub != null) {
                float cy = h * snap.style.y;
                // E.g. h=1920 and height 300: y=0.9 gives top 1578, and y=1.0 is clamped to 1620.
                float top = Math.max(0, Math.min(h - sub.getHeight(), cy - sub.getHeight() / 2f));
                canvas.drawBitmap(sub, (w - sub.getWidth()) / 2f, top, null);
                sub.recycle();
            }
        }
        if (snap.watermark) {
            if (wm == null) wm = SubRenderer.watermark(w);
            // The margin is 3% of the width, e.g. w=1080 gives 32.4 px at the right and 64.8 px
            // from the top.
            float pad = w * .03f;
            canvas.drawBitmap(wm, w - wm.getWidth() - pad, pad * 2, null);
        }
        return current = b;
    }
}
