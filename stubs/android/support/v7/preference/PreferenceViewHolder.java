// A stand-in for preference-v7's PreferenceViewHolder, which no registry serves: it finds the views
// of the preference's view that the framework has bound.
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    private final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
