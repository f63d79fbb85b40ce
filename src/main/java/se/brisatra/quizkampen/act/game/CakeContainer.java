package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The category cake: three overlapping CakePiece, one per question set of the round. Their
 * bounding boxes overlap, so every touch goes to all pieces and each tests it against its own
 * mask; a release inside one chooses its set.
 */
public class CakeContainer extends ViewGroup implements CakePieceListner {

    /**
     * A piece is this part of the whole cake's width: the END piece starts at 0.664 of a piece's
     * width and is as wide as the others.
     */
    private static final float PIECE_WIDTH_OF_CAKE = 1f / 1.6644231f;
    private static final CakeOrientation[] ORIENTATIONS = {CakeOrientation.START, CakeOrientation.END, CakeOrientation.BOTTOM};

    private final ArrayList<CakePiece> pieces = new ArrayList<>();
    private ChooseCategoryListener listener;
    private final int cakeWidth;
    private final int animationOutDuration;
    private boolean chosen;
    private boolean cleared;

    public CakeContainer(Context context, int cakeWidth, QkRound round, ChooseCategoryListener listener, int animationInDuration, int animationOutDuration) {
        super(context);
        this.cakeWidth = cakeWidth;
        this.listener = listener;
        this.animationOutDuration = animationOutDuration;
        setClipChildren(false);

        int pieceWidth = (int) (cakeWidth * PIECE_WIDTH_OF_CAKE);
        ArrayList<QkQuestionSet> sets = round.getQuestionSets();
        for (int i = 0; i < sets.size() && i < ORIENTATIONS.length; i++) {
            CakePiece piece = new CakePiece(context, sets.get(i), ORIENTATIONS[i], pieceWidth, this);
            // Touches are handed out by this container.
            piece.setClickable(false);
            pieces.add(piece);
            addView(piece);
            piece.animateIn(animationInDuration);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (CakePiece piece : pieces) {
            Point size = piece.getScaledSize();
            Point offset = piece.getOffset();
            piece.measure(MeasureSpec.makeMeasureSpec(size.x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.y, MeasureSpec.EXACTLY));
            height = Math.max(height, offset.y + size.y);
        }
        setMeasuredDimension(cakeWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (CakePiece piece : pieces) {
            Point size = piece.getScaledSize();
            Point offset = piece.getOffset();
            piece.layout(offset.x, offset.y, offset.x + size.x, offset.y + size.y);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cleared || chosen) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getActionMasked();
        for (CakePiece piece : new ArrayList<>(pieces)) {
            if (chosen) {
                break;
            }
            piece.handleTouch(x, y, action);
        }
        return true;
    }

    @Override
    public void cakePieceClicked(QkQuestionSet questionSet) {
        if (chosen || listener == null) {
            return;
        }
        chosen = true;
        listener.onCategorySelected(questionSet);
    }

    public void animateCakesOut(int delay) {
        for (CakePiece piece : pieces) {
            piece.animateOut(animationOutDuration, delay);
        }
    }

    public void clearView() {
        cleared = true;
        listener = null;
        for (CakePiece piece : pieces) {
            piece.clearAnimation();
            piece.clearView();
        }
    }
}
