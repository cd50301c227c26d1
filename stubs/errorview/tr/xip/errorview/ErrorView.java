/*
 * Stand-in for the ErrorView library (tr.xip.errorview), which no registry here serves (see README,
 * "Stand-ins"): a subtitle above a retry button that calls the RetryListener. Compiled with the
 * main code.
 */
package tr.xip.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorView extends LinearLayout {

    public interface RetryListener {
        void onRetry();
    }

    private final TextView subtitle;
    private RetryListener retryListener;

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        addView(subtitle);
        Button retry = new Button(context);
        retry.setText("Tentar novamente");
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        addView(retry);
    }

    public void setSubtitle(String text) {
        subtitle.setText(text);
    }

    public void setSubtitle(int res) {
        subtitle.setText(res);
    }

    public void setRetryListener(RetryListener listener) {
        retryListener = listener;
    }
}
