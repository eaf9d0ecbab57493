/*
 * Renders the moves supplied by a PgnManager as one line of colored text in a horizontal scroller,
 * then animates the scroll so the highlighted ply is in view. The fragment registers as a listener
 * only while its view exists: it adds itself in onCreateView if setPgnManager was called earlier,
 * and removes itself in onDestroyView. Each onPgnUpdate rebuilds the shared SpannableStringBuilder
 * and measures its pieces to choose a scroll target. It then sets the text's left padding once the
 * scroll animation's duration has passed.
 */
package com.pridelio.chessboard.fragments;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pridelio.chessboard.R;
import com.pridelio.chessboard.manager.ResourceManager;
import com.pridelio.chessboard.pgn.PgnManager;

import java.util.Vector;

/**
 * Shows the PGN moves in a horizontally scrolling line and keeps the highlighted move in view.
 */
public class PgnFragment extends Fragment implements PgnManager.PgnManagerListener {

    /**
     * Reused for every update and given to the TextView again in onCreateView, so a recreated view
     * shows the last rendered moves at once.
     */
    private final SpannableStringBuilder stringBuilder;
    private HorizontalScrollView mScrollView;
    private TextView mTextView;
    private PgnManager mPgnManager;
    private ResourceManager resourceManager;

    public PgnFragment() {
        // Required empty public constructor
        stringBuilder = new SpannableStringBuilder();
    }

    /**
     * Must be called before onCreateView for updates to arrive, because registration happens only
     * there.
     */
    public void setPgnManager(PgnManager pgnManager) {
        mPgnManager = pgnManager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here because the context is attached by onCreate; onPgnUpdate needs it for the
        // theme color and the dp conversion.
        resourceManager = new ResourceManager(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mScrollView = (HorizontalScrollView) inflater.inflate(R.layout.fragment_pgn, container, false);
        mTextView = mScrollView.findViewById(R.id.tv_pgn_moves);
        mTextView.setText(stringBuilder);

        if (mPgnManager != null) {
            // Paired with removeListener in onDestroyView, so callbacks arrive only while
            // mTextView and mScrollView are set.
            mPgnManager.addListener(this);
        }
        return mScrollView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mScrollView = null;
        mTextView = null;
        if (mPgnManager != null) {
            mPgnManager.removeListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resourceManager = null;
    }

    @Override
    public void onPgnUpdate(Vector<Vector<String>> pgn, int highlightedIndexPly) {
        // An update can still arrive between view teardown and listener removal, or when no view
        // was ever created.
        if (mTextView == null || mScrollView == null) {
            return;
        }

        stringBuilder.clear();

        int highlightStart = 0;
        int highlightEnd = 0;
        // ply is increased before each comparison, so moves are counted 2, 3, 4… across all inner
        // vectors, and highlightedIndexPly 2 colors the first move. If no move matches, both
        // highlight bounds stay 0 and all text counts as remaining.
        int ply = 1;

        // The label uses the vector's position even when an earlier vector was skipped as empty,
        // e.g. [e4, e5], [Nf3] gives "1.  e4  e5  2.  Nf3  ".
        for (int i = 1; i <= pgn.size(); i++) {
            if (pgn.get(i-1).size() > 0) {
                stringBuilder.append(Integer.toString(i)).append(".  ");
                for (String s : pgn.get(i-1)) {
                    ply++;
                    int startPosition = stringBuilder.length();
                    stringBuilder.append(s).append("  ");

                    ForegroundColorSpan foregroundColorSpan;
                    if (ply == highlightedIndexPly) {
                        foregroundColorSpan = new ForegroundColorSpan(resourceManager.getColorsFromAttrs(R.attr.colorHeavyContrast));
                        // Remember where the highlighted move starts and ends; used later to
                        // measure the text and decide how far to scroll.
                        highlightStart = startPosition;
                        highlightEnd = startPosition + s.length();
                    } else {
                        foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.trueWhite));                        }
                    // The span covers only the move text, not its two trailing spaces.
                    stringBuilder.setSpan(foregroundColorSpan, startPosition, startPosition + s.length(), 0);
                }
            }
        }

        // padding around the text, in pixels
        int padding = resourceManager.dpToPx(16);
        mTextView.setText(stringBuilder);


        // Text widths before, of and after the highlighted move
        float previousStringLength = mTextView.getPaint().measureText(stringBuilder.subSequence(0, highlightStart).toString());
        float highlightedStringLength = mTextView.getPaint().measureText(stringBuilder.subSequence(highlightStart, highlightEnd).toString());
        float remainingStringLength = mTextView.getPaint().measureText(stringBuilder.subSequence(highlightEnd, stringBuilder.length()).toString());

        float totalStringLength = previousStringLength + highlightedStringLength + remainingStringLength;


        // This is the free width on each side when the highlighted move is centered, e.g. a 1000
        // px view and a 100 px move give 450.
        int availableLength = (mScrollView.getWidth() - (int)highlightedStringLength) / 2;
        int scrollX;
        // With 450 available, remaining text of 300 scrolls to the end. Otherwise, preceding text
        // plus padding of at most 450 stays at the start. Otherwise, e.g. 2000 preceding plus 48
        // padding gives 2048 - 450 = 1598.
        if (remainingStringLength <= availableLength) {
            // scroll to the end
            scrollX = (int)totalStringLength + padding;
        } else if ((int)previousStringLength + padding <= availableLength) {
            // scroll to the start
            scrollX = 0;
        } else {
            // scroll so that the highlighted string is centered
            scrollX = (int)previousStringLength + padding - availableLength;
        }

        long duration = 400;

        // Animates the scroll view's scrollX property from its current value to the target over
        // the same 400 ms used for the padding delay.
        ObjectAnimator animator = ObjectAnimator.ofInt(mScrollView, "scrollX", scrollX);
        animator.setDuration(duration);

        // The left padding of the text is set once the scrolling has finished, on the views of
        // this update, which onDestroyView may have let go of by then.
        HorizontalScrollView scrollView = mScrollView;
        TextView textView = mTextView;
        scrollView.postDelayed(() -> {
            int deviceWidth = scrollView.getWidth();
            int leftPadding;
            // Text narrower than the view, padding included, is pushed flush right, e.g. a 1000 px
            // view and 600 px of text give a left padding of 400.
            if ((totalStringLength + padding) < deviceWidth) {
                leftPadding = deviceWidth - (int)totalStringLength;
            } else {
                leftPadding = padding;
            }
            textView.setPadding(leftPadding, 0, 0, 0);
        }, duration);

        animator.start();
    }

    @Override
    public void onDisconnect() {
        // Once cleared, onDestroyView no longer removes the listener and the next onCreateView
        // does not register.
        mPgnManager = null;
    }
}
