/*
 * Shared keys and codes for the offline download services: Bundle keys and state values sent back
 * to callers, command names read from the start intent, and numeric codes for face sources and
 * update record types.
 */
package com.quatavan.offline;

public class Constant {

    public static final int OfflinePageLimit = 200;

    //暂停下载通知
    public final static String STATE = "state";
    /**
     * Values stored under STATE: the face service puts STATE_STOP when its stop broadcast arrives,
     * and the offline service reads STATE_RETRY from the start node's result to schedule a delayed
     * re-download.
     */
    public final static int STATE_STOP = 1;
    public final static int STATE_RETRY = 2;

    //状态码
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_SUCCEED = 1;
    public static final String PROCESS_STATE = "PROCESS_STATE";

    /**
     * 人脸提取方式
     * 0 居民
     * 1 物业
     * 2 科技
     */
    public static final class ResidentFaceType {
        public static final int Resident = 0;
        public static final int Property = 1;
        public static final int Tech = 2;
    }

    /**
     * Default command when the start intent's command extra is empty or blank.
     */
    public static final String COMMAND_UPDATE_ALL = "commandUpdateAll";

    public static final String COMMAND_UPDATE_HOUSES = "commandUpdateHouses";

    /**
     * Intent extra key for the ResultReceiver that the face service sends its result Bundle to.
     */
    public static final String RECEIVE_DATA = "receiveData";

    public static final int OPEN_RECORD_ONLINE = 0;
    public static final int OPEN_RECORD_OFFLINE = 1;

    public static final class UpdateStateType {
        public static final long House = 1;
        public static final long Key = 2;
        public static final long HouseMember = 3;
        public static final long PropertyMember = 4;
        public static final long BuildingFloor = 5;

        public static final long UserFace = 11;
        public static final long Identity = 12;
        public static final long ResidentFace = 13;
        public static final long Visitor = 14;
    }
}
