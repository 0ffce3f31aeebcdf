package com.privebex.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** A soft translucent rounded rectangle drawn just below the target card. */
final class ModalCardShadowView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private View target;

    ModalCardShadowView(Context context) {
        super(context);
        paint.setColor(0x33000000);
    }

    void setTarget(View view) {
        target = view;
        // The target is a sibling, so its bounds are in this view's coordinates.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> invalidate());
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (target == null || target.getVisibility() != VISIBLE) return;
        float offset = UiMetrics.dp(getContext(), 6);
        float radius = UiMetrics.dp(getContext(), 26);
        rect.set(target.getLeft() - offset / 2, target.getTop() + offset,
                target.getRight() + offset / 2, target.getBottom() + offset);
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
