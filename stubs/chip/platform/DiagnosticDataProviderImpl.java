// Part of the stand-in for the Matter controller library (chip): diagnostics the stack reports.
package chip.platform;

import android.content.Context;

public class DiagnosticDataProviderImpl {
    private final Context context;

    public DiagnosticDataProviderImpl(Context context) {
        this.context = context;
    }
}
