/*
 * Shows a dialog after a meteor is caught, greeting the sender by display name with the meteor's
 * star count, and closes when its button is tapped. newInstance stores the meteor as JSON in the
 * fragment arguments, and onCreate parses it back into the meteor field that onCreateView reads,
 * so the dialog must be built through newInstance.
 */
package app.shootingstar;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import rocks.castl.castl.R;
import rocks.castl.castl.model.api.Meteor;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.restclient.CastlRestClient;

import app.auth.AppLogger;

public class ShootingStarByeDialog extends DialogFragment {

    public static final String TAG = ShootingStarByeDialog.class.getSimpleName();
    public View rootView;
    public Meteor meteor;

    public static ShootingStarByeDialog newInstance(Meteor meteor) {
        ShootingStarByeDialog dialog = new ShootingStarByeDialog();
        Bundle args = new Bundle();
        // Stored as a JSON string in the arguments rather than only in a field, because the
        // framework restores arguments when it recreates the fragment while fields start empty.
        args.putCharSequence("METEOR", CastlRestClient.getGson().toJson(meteor));
        dialog.setArguments(args);


        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meteor = CastlRestClient.getGson().fromJson(getArguments().getString("METEOR"), Meteor.class);
        AppLogger.debug(TAG, "METEOR " + meteor.toString());

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_shootingstar_rock_a_star_bye, container, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        String nickName;
        // The nickname is used only when the sender's visibility is nickname and the nickname is
        // non-null and non-empty; for example, visibility nickname with an empty nickname falls
        // back to the first name.
        if(Profile.NicknameVisibility.nickname.equals(meteor.getSender().getNicknameVisibility()) && meteor.getSender().getNickName()!=null && !meteor.getSender().getNickName().isEmpty() ){
            nickName = meteor.getSender().getNickName().trim();
        }else{
            nickName = meteor.getSender().getFirstName().trim();
        }

        TextView line1 = (TextView) rootView.findViewById(R.id.text_bye);

        // The format string receives the chosen name first and the star count second.
        line1.setText(String.format(getString(R.string.catch_rock_a_star_bye_text),nickName, meteor.getStarCount()));

        Button close = (Button)rootView.findViewById(R.id.action_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
