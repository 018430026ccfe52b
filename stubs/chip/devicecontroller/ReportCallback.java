// Part of the stand-in for the Matter controller library (chip): the result of a read.
package chip.devicecontroller;

import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.NodeState;

public interface ReportCallback {
    void onReport(NodeState nodeState);

    void onError(ChipAttributePath attributePath, Exception e);
}
