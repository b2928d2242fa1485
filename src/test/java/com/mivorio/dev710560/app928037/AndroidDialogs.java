package com.mivorio.dev710560.app928037;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's managed dialogs as Android has them: showDialog prepares a dialog each time it is
 * shown (onPrepareDialog), not only the first time as Robolectric's ShadowActivity does, and
 * removeDialog dismisses a dialog that is showing, which Robolectric's only forgets.
 */
@Implements(Activity.class)
public class AndroidDialogs extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog shown = getDialogById(id);
        if (shown != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, shown),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog shown = getDialogById(id);
        if (shown != null) {
            shown.dismiss();
        }
        super.removeDialog(id);
    }
}
