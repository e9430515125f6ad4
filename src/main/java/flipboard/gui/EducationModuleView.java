/*
 * Abstract card view that inflates a shared education layout into itself and routes clicks on its
 * background and action button to the subclass's onClick. Callers pass an item to setItem, which
 * stores it and then calls the subclass's bindItem, so bindItem can read item and fill the views
 * that initViews already looked up.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.core.R;

/**
 * Education module view with a title, body, background media, action button and header icon.
 */
public abstract class EducationModuleView<E> extends FrameLayout implements View.OnClickListener {

    protected FLTextView titleView;
    protected FLTextView bodyView;
    protected FLMediaView backgroundView;
    protected FLButton actionButton;
    protected ImageView headerIcon;

    protected E item;

    public EducationModuleView(Context context) {
        this(context, null);
    }

    public EducationModuleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EducationModuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation runs in the constructor, so the protected view fields are set before any
        // setItem or bindItem call.
        initViews();
    }

    protected abstract void bindItem();

    private void initViews() {
        View.inflate(getContext(), R.layout.generic_education_view, this);
        titleView = (FLTextView) findViewById(R.id.edu_module_title);
        bodyView = (FLTextView) findViewById(R.id.edu_module_body);
        backgroundView = (FLMediaView) findViewById(R.id.edu_module_background);
        actionButton = (FLButton) findViewById(R.id.edu_module_button);
        headerIcon = (ImageView) findViewById(R.id.edu_module_header_icon);

        // Only these two views report clicks. The title, body and header icon get no listener from
        // this class.
        backgroundView.setOnClickListener(this);
        actionButton.setOnClickListener(this);

    }

    public void setItem(E item) {
        this.item = item;

        bindItem();
    }
}
