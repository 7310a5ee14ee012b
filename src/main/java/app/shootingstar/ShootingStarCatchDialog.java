/*
 * Lets the user catch a meteor: it shows the star count, the sender's name and city, and an
 * editable message prefilled with the name. Send calls catchMeteor, adds the returned stars to the
 * cached own profile and the activity's ProfileViewModel, opens or reuses a chat room with the
 * sender, and posts the typed text there before notifying the listener and dismissing. Cancel
 * instead sets cancelled, notifies the listener and dismisses. The meteor travels as JSON in the
 * arguments, so newInstance must be used, while the listener is a plain field that setListener has
 * to supply.
 */
package app.shootingstar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import retrofit2.Call;

import app.async.MainThreadCallback;
import app.auth.AppLogger;
import app.profile.view.ProfileViewModel;

import rocks.castl.castl.R;
import rocks.castl.castl.model.api.Meteor;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.chat.ChatService;

public class ShootingStarCatchDialog extends DialogFragment {

    public static final String TAG = ShootingStarCatchDialog.class.getSimpleName();
    /**
     * Set to true only by the cancel icon and left false by a successful catch, so a listener can
     * use isCancelled to tell which path closed the dialog.
     */
    public boolean cancelled = false;

    public View rootView;
    public Meteor meteor;
    /**
     * Not kept in the arguments, so it is null after recreation until setListener is called again;
     * both close paths check for null.
     */
    public CatchListener listener;
    public EditText editText;

    public static ShootingStarCatchDialog newInstance(Meteor meteor) {
        ShootingStarCatchDialog dialog = new ShootingStarCatchDialog();
        Bundle args = new Bundle();
        args.putCharSequence("METEOR", CastlRestClient.getGson().toJson(meteor));
        dialog.setArguments(args);


        return dialog;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setListener(CatchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meteor = CastlRestClient.getGson().fromJson(getArguments().getString("METEOR"), Meteor.class);
        AppLogger.debug(TAG, "METEOR " + meteor.toString());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_shootingstar_rock_a_star, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView headLine = (TextView) rootView.findViewById(R.id.line_1);
        TextView line2 = (TextView) rootView.findViewById(R.id.line_2);
        TextView line3 = (TextView) rootView.findViewById(R.id.line_3);
        TextView line4 = (TextView) rootView.findViewById(R.id.line_4);
        ImageView cancel = (ImageView) rootView.findViewById(R.id.cancel_dialog);
        editText = (EditText) rootView.findViewById(R.id.edit_text);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open so the prefilled message can be edited at once; onPause and
        // both close paths hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        Button sendButton = (Button) rootView.findViewById(R.id.send);
        String nickName ;
        if(Profile.NicknameVisibility.nickname.equals(meteor.getSender().getNicknameVisibility()) && meteor.getSender().getNickName()!=null && !meteor.getSender().getNickName().isEmpty() ){
            nickName = meteor.getSender().getNickName().trim();
        }else {
            nickName = meteor.getSender().getFirstName().trim();
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.debug(TAG, "catch ...");
                sendButton.setText(R.string.catch_rock_a_star_please_wait);
                // Disabled while the request is pending so repeated taps cannot start several
                // catch requests; onFailure restores the label and re-enables it for a retry.
                sendButton.setEnabled(false);

                CastlRestClient.getInstance().catchMeteor(meteor.getId(), new CastlCallback<Meteor>() {
                    @Override
                    public void onResult(Meteor meteor) {
                        // The response can arrive after the fragment has left its activity; in
                        // that case nothing is updated.
                        if (getActivity() == null) {
                            return;
                        }
                        AppLogger.debug(TAG, "catch ... " + meteor.toString());
                        // The new total is the cached own count plus the stars the server
                        // returned, e.g. 10 + 3 = 13; the same value goes to the cached profile
                        // and the activity-scoped LiveData so other screens observing it update.
                        long starCount = CastlRestClient.getInstance().getMandators().getOwnProfile().getStarCount() + meteor.getStarCount();
                        CastlRestClient.getInstance().getMandators().getOwnProfile().setStarCount(starCount);
                        new ViewModelProvider(requireActivity()).get(ProfileViewModel.class).getStarCount().setValue(starCount);
                        // The room is looked up by the sender's id as a string; on success the
                        // result is cast to the room id and the text is read from the edit field
                        // at that moment. A chat error is only printed and does not undo the
                        // catch.
                        ChatService.getInstance().createOrGetRoomIdFor(String.valueOf(meteor.getSender().getId()), new MainThreadCallback() {
                            @Override
                            public void onError(Throwable ex) {
                                ex.printStackTrace();
                            }

                            @Override
                            public void onSuccess(Object result) {
                                ChatService.getInstance().sendMessage((String) result, editText.getText().toString(), null);
                            }
                        });
                        // The listener is called before dismiss with cancelled still false.
                        if (listener != null) {
                            listener.onDialogClosed(ShootingStarCatchDialog.this);
                        }
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        // dismiss can throw IllegalStateException when the fragment's state has
                        // already been saved; it is caught so the rest of the callback is
                        // unaffected.
                        try {
                            dismiss();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(Call<Meteor> call, Throwable t) {
                        super.onFailure(call, t);
                        sendButton.setText(R.string.catch_rock_a_star_send);
                        sendButton.setEnabled(true);
                    }
                });

            }
        });

       cancel.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Both listeners are removed first, so a second tap while the dialog is closing
               // cannot send the catch or run cancel again.
               sendButton.setOnClickListener(null);
               cancel.setOnClickListener(null);
               cancelled = true;
               if (listener != null) {
                   listener.onDialogClosed(ShootingStarCatchDialog.this);
               }
               ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                       .hideSoftInputFromWindow(editText.getWindowToken(), 0);
               dismiss();
           }
       });

        headLine.setText(Html.fromHtml(String.format(getString(R.string.catch_rock_a_star_line_1), meteor.getStarCount())));
        line2.setText(Html.fromHtml(String.format(getString(R.string.catch_rock_a_star_line_2), nickName)));
        // The city comes from the meteor's location when present; otherwise it is fetched from the
        // sender's profile, and line3 keeps its layout text until that response arrives or if no
        // city is found.
        if (meteor.getLocation() == null || meteor.getLocation().getCity() == null) {
            CastlRestClient.getInstance().getProfileById(meteor.getSender().getId(), new CastlCallback<Profile>() {
                @Override
                public void onResult(Profile result) {
                    // The profile response may come back after the dialog is gone; isAdded avoids
                    // calling getString on a detached fragment.
                    if (!isAdded()) return;
                    try {
                        // Any missing link in the articles, contact, data and address chain throws
                        // NullPointerException, which is caught and printed, leaving line3
                        // unchanged.
                        String city = result.getArticles().getContact().getData().getAddress().getCity();
                        if (city != null) {
                            line3.setText(Html.fromHtml(String.format(getString(R.string.catch_rock_a_star_line_3), city)));
                        }
                    } catch (NullPointerException ex) {
                        ex.printStackTrace();
                    }

                }
            });

        } else {
            line3.setText(Html.fromHtml(String.format(getString(R.string.catch_rock_a_star_line_3), meteor.getLocation().getCity())));
        }

        line4.setText(Html.fromHtml(String.format(getString(R.string.catch_rock_a_star_line_4), nickName)));

        String text = String.format(getString(R.string.catch_rock_a_star_edit_text), nickName);
        editText.setText(text);
        // The cursor is moved to the end so the user's typing is appended after the prefilled
        // text.
        editText.setSelection(editText.getText().length());

        // Sending is enabled only after at least four insertions and three non-space characters
        editText.addTextChangedListener(new TextWatcher() {
            // Counts changes that made the text longer, not characters: pasting a word adds one,
            // and deletions never decrease it. The prefilled text is set before this watcher is
            // attached, so it does not count.
            private long count;
            String textBeforeChange;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                textBeforeChange = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A replacement that keeps the same length is not counted.
                if(textBeforeChange.length() < charSequence.toString().length()){
                    count++;
                }
                // Only plain spaces are stripped before the length check. Example: after the
                // prefill, typing a, b, c and d one at a time brings count to 4, and the text has
                // at least three non-space characters, so the button is enabled.
                if(count >= 4 && (charSequence.toString().replace(" ","").length()>=3)) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hidden on every pause so the keyboard is not left open over the activity once the dialog
        // goes away.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Called once by whichever close path runs, with the dialog itself so the receiver can query
     * isCancelled.
     */
    public interface CatchListener {
        public void onDialogClosed(ShootingStarCatchDialog dialog);
    }
}
