package com.lenovo.device.sim;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.device.DeviceInfo;
import com.lenovo.device.service.SystemPropertiesWrapper;

import java.util.List;

/**
 * manage sim data connection relative behavior from this class,
 * this class handles the different hardware platforms.
 *
 */
public final class SimManager {
    private Context context = null;
    private DataConnectionController controller = null;

    public SimManager(Context context) {
        this.context = context;
        controller = new DataConnectionController(this.context);
    }

    /**
     * The platform is read again from system properties on every call.
     */
    public static boolean isMtkPlatform() {
        return SimConstants.getHardwarePlatform().equals(
                "mtk");
    }

    /**
     * get the number of usable SIM cards
     * @return
     * 0, 1 or 2; on the qcom platform at most 1
     */
    public final int getDataType() {
        int datatype = 0;
        int size = 0;

        String platform = SimConstants.getHardwarePlatform();
        if (platform.equals("mtk")) {
            size = SimInfo.SimCardInfo
                    .queryAll(context.getApplicationContext()).size();
            Log.i("sim", "getDataType PLATFORM_MTK size = " + size);
            if (size > 0) {
                //two SIM cards: dual SIM cards, otherwise a single SIM card
                datatype = size == 2 ? 13
                        : 32;
            }
        } else if (platform.equals("qcom")) {

            boolean hasSim1 = controller.hasSim1();
            Log.d("devlog", "hasOperatorNumeric sim2,executed");
            String operator2 = SystemPropertiesWrapper
                    .get("gsm.sim2.operator.numeric");
            boolean hasSim2 = false;
            if (operator2 != null && !TextUtils.isEmpty(operator2)) {
                hasSim2 = true;
            } else {
                Log.d("devlog",
                        "hasOperatorNumeric sim2, no subscription --> no data service");
            }

            // both SIM1 and SIM2 have an operator: two SIM cards
            if (hasSim1 && hasSim2) {
                datatype = 23;
                // neither SIM1 nor SIM2 has an operator: no SIM card
            } else if (!hasSim1 && !hasSim2) {
                datatype = 21;
                // only one of them has an operator: one SIM card
            } else {
                datatype = 22;
            }
        } else if (platform.equals("intel")) {
            datatype = controller.hasSim1() ? 32
                    : 31;
        } else {
            datatype = controller.hasSim1() ? 1
                    : 0;
        }
        Log.i("sim", "datatype = " + datatype);
        // map the platform specific data type to the number of SIM cards
        switch (datatype) {
            case 0:
            case 11:
            case 21:
            case 31:
                size = 0;
                break;
            case 1:
            case 12:
            case 22:
            case 32:
                size = 1;
                break;
            case 13:
            case 23:
            case 33:
                size = 2;
                break;
            default:
                size = 0;
                break;
        }

        // on this project only SIM1 counts
        if (DeviceInfo.getProjectName().equals("adana")) {
            // On adana the count becomes 1 or 0 depending only on SIM1, so a second SIM is never
            // counted.
            if (size > 0) {
                size = controller.hasSim1() ? 1
                        : 0;
            }
        }
        // On qcom the count is capped at 1, so the dual-SIM branches of the callers never run
        // there.
        if (DeviceInfo.getHardwarePlatform().equals("qcom")) {
            if (size >= 1) {
                size = 1;
            }
        }
        return size;
    }

    /**
     *
     * @return
     * -1 for no SIM card, 0 for no data connection, 1 for mobile data on with a single SIM card,
     * 2 for data on the SIM in slot 0, 3 for data on the SIM in slot 1
     */
    public final int getDataConnectionState() {
        int stateType = 0;
        String platform = SimConstants.getHardwarePlatform();
        int dataType = getDataType();
        // Only MTK can produce states 2 or 3; if the data SIM id matches no listed card, the
        // result stays 0.
        if (dataType > 1) {
            // if has two SIM cards, the result is the slot carrying data, or 0
            if (platform.equals("mtk")) {
                long simId = controller.getDataConnectionId();
                // -5 (absent) and -1 (turned off) both mean no data SIM.
                if (simId <= 0)
                    return 0;
                List<SimInfo.SimCardInfo> list = SimInfo.SimCardInfo.queryAll(context);
                for (SimInfo.SimCardInfo info : list) {
                    Log.d("DataConnStates", "mSimId:" + info.id
                            + " , mSlot" + info.slot);
                    if (info.id == simId) {
                        if (info.slot == 0) {
                            stateType = 2;
                            break;
                        } else if (info.slot == 1) {
                            stateType = 3;
                            break;
                        }
                    }
                }
            } else if (platform.equals("qcom")) {
                stateType = 0;
            } else if (platform.equals("intel")) {
                stateType = 0;
            }
        } else if (dataType == 1) {
            // if has only one SIM card,the result should be 1 or 0
            boolean enabled = controller.isMobileDataEnabled();
            stateType = enabled ? 1
                    : 0;
        } else if (dataType == 0) {
            // if has no SIM card, the result should be -1
            stateType = -1;
        }
        return stateType;
    }


    /**
     * Get the state that follows the given one.
     * With two SIM cards: off(0) -> SIM1(2) -> SIM2(3) -> off(0) -> ...
     * With one SIM card: 0 -> 1 -> 0 -> ...
     */
    public final int nextState(int state) {
        int nextState = 0;
        if (getDataType() > 1) {
            // if has two SIM cards, the status changes as below,
            // off->SIM1->SIM2->off->...
            if (state >= 1) {
                // Any state of 1 or higher other than 2 goes to 0, and anything below 1 (including
                // -1) goes to 2.
                if (state == 2) {
                    nextState = 3;
                } else {
                    if (state == 3) {
                        nextState = 0;
                    } else {
                        nextState = 0;
                    }
                }
            } else {
                nextState = 2;
            }
        } else {
            // if has only one SIM card, the status changes as below:
            // 1->0->1->0->....
            if (state == 0) {
                nextState = 1;
            } else {
                if (state == 1) {
                    nextState = 0;
                } else {
                    nextState = 0;
                }
            }
        }
        return nextState;
    }

    /**
     * input the specified state, and change to the specified state
     * @ state
     */
    public final void applyState(int state) {
        // if the state is invalid, return
        if (state < 0
                || state > 3) {
            // States outside 0..3 are ignored without any change.
            return;
        }
        switch (state) {
            case 0:
                controller.setMobileData(false);
                break;
            case 1:
                controller.setMobileData(true);
                break;
            case 2:
                controller.setDataConnectionId(getSimIdForSlot(0));
                break;
            case 3:
                controller.setDataConnectionId(getSimIdForSlot(1));
                break;
        }
    }


    private long getSimIdForSlot(int slot) {
        SimInfo.SimCardInfo info = SimInfo.SimCardInfo.queryBySlot(context, slot);
        // Throws NullPointerException when no card is in the slot, because queryBySlot returns
        // null.
        return info.id;
    }

}
