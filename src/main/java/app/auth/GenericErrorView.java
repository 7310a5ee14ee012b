/*
 * Builds a white-backed constraint layout holding the generic content error view, inflated
 * straight into itself, when created from code.
 */
package app.auth;

import android.content.Context;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import rocks.castl.castl.R;

public class GenericErrorView extends ConstraintLayout {

  public GenericErrorView(Context context) {
    super(context);
    ViewGroup.inflate(context, R.layout.view_generic_content_error, this);
    setBackgroundColor(getContext().getColor(R.color.white));
  }
  
}
