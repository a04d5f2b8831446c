/*
 * Plain data types plus holder classes for channels, events, record queries, playback, jumps and
 * talkback setup. Many enums cross into this code as plain ints. Constructors and setters turn an
 * int into a constant with values()[n], and getters turn a constant back into an int with
 * ordinal(), so the declared order of each such enum is its numbering. Record classes keep times
 * as yyyy-MM-dd HH:mm:ss text and parse them to Date only when asked, giving null when parsing
 * fails. EVENT_INFO also unpacks a JSON event name into a display name and a list of pictures to
 * fetch.
 */
package com.sydarex.cloud;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStructs {
    private static final String TAG = "CloudStructs";

    /**************************************************/
    /*                                                */
    /*                 登陆，用户                      */
    /*                                                */
    /**************************************************/


    public static enum KICK_OUT_TYPE{
        KOT_REMOTE_LOGIN,               /**< 用户在其它设备登录 */
        KOT_USER_PWD_CHANGE,            /**< 用户密码被修改 */
    }

    /*************************************************/
    /*                                               */
    /*                设备，通道                       */
    /*                                               */
    /*************************************************/

    /**
     * @brief 通道信息
     */
    public static class TAR_CHANNEL implements Serializable{
        /**
         * Both ids are fixed by the constructor and there are no setters, so a channel's identity
         * cannot change after it is built.
         */
        private int unDID = 0;              /**< 设备ID */
        private int unChannelID = 0;        /**< 通道ID */

        public TAR_CHANNEL(int unDID,int unChannelID){
            this.unDID = unDID;
            this.unChannelID = unChannelID;
        }

        public int getUnDID() {
            return unDID;
        }

        public int getUnChannelID() {
            return unChannelID;
        }

        /**
         * Joins the two ids with an underscore, e.g. device 12 and channel 3 give "12_3". The text
         * of an int never holds an underscore, so different pairs always give different strings.
         */
        public String getDevChnId() {
            return unDID + "_" + unChannelID;
        }

        /**
         * Compares both ids rather than references, so two separately built objects for the same
         * device and channel match; chn must not be null.
         */
        public boolean isSameChannel(TAR_CHANNEL chn){
            return (unDID == chn.unDID) && (unChannelID == chn.unChannelID);
        }
    }

    /*************************************************/
    /*                                               */
    /*                流类型                          */
    /*                                               */
    /*************************************************/

    /**
     * @brief 流类型
     */
    public static enum STREAM_TYPE{
        /**
         * The declared order sets the int that INVITE_SESSION_PAR and TALKBACK_INFO return through
         * ordinal(): ST_TS_MUX is 0 and ST_G711A is 3. Inserting a constant renumbers every
         * constant after it.
         */
        ST_TS_MUX,                  /**< 复合流 */
        ST_TS_VIDEO,                /**< 视频流 */
        ST_TS_AUDIO,                /**< 音频流 */
        ST_G711A                    /**< g711a流 */
    }

    /**
     * @brief 流索引
     */
    public static enum STREAM_INDEX{
        /**
         * INVITE_SESSION_PAR.getEmStreamIndex returns these positions: SI_MAIN 0, SI_SUB 1,
         * SI_THIRD 2.
         */
        SI_MAIN,                    /**< 主码流 */
        SI_SUB,                     /**< 子码流 */
        SI_THIRD,                   /**< 第三码流 */
    }

    /*************************************************/
    /*                                               */
    /*                  告警                         */
    /*                                               */
    /*************************************************/

    /**
     * @brief 事件类型
     */
    public static enum EVENT_TYPE
    {
        /**
         * EVENT_INFO picks a constant by position, so an incoming eventType of 2 becomes ET_MOTION
         * and 5 becomes ET_UNKNOWN. A value below 0 or above 5 throws
         * ArrayIndexOutOfBoundsException from the constructor.
         */
        ET_SWITCH_ALARM,                /**< 开关量 */
        ET_VIDEO_LOSE,                  /**< 视频丢失 */
        ET_MOTION,                      /**< 移动侦测 */
        ET_VIDEO_BLIND,                 /**< 遮挡报警 */
        ET_BREAK,                       /**< 防拆 */
        ET_UNKNOWN,
    };

    /**
     * @brief 事件角色（开关量报警，视频流报警）
     */
    public static enum EVENT_ROLE
    {
        /**
         * Chosen by position from the int eventRole: 0 gives ER_DEV_ALARM and 1 gives
         * ER_VIDEO_ALARM. Any other value makes the EVENT_INFO constructor throw.
         */
        ER_DEV_ALARM,                   /**< 开关量报警 */
        ER_VIDEO_ALARM                  /**< 视频流报警 */
    };

    /**
     * @brief 事件信息
     */
    public static class EVENT_INFO implements Serializable
    {
        public long messageId;          /**< 消息ID */

        public EVENT_ROLE emEventRole;  /**< 事件角色 */

        public EVENT_TYPE emEventType;          /**< 事件类型 */

        public long unHappenTime;       /**< 事件发生时间 */

        public String szDevName;        /**< 事件发生设备名称 */

        public String szChnName;        /**< 事件发生通道名称 */

        /**
         * Holds the text exactly as received, even when it is JSON; eventName holds the part used
         * for display.
         */
        public String szEventName;      /**< 事件名称 可能是json格式 */
        
        /**
         * Taken from the JSON "eventName" key when the whole parse succeeds. Any failure during
         * parsing, such as a missing "picArray" or a picture without "pic", resets it to
         * szEventName itself.
         */
        public  String  eventName;
        /**
         * Holds one "pic" string per picArray element, in array order. It is null when the name is
         * not JSON, when picArray is missing or empty, or when any element lacks "pic".
         */
        public String[] arrDownLoadPicInfo; //需要下载的图片信息

        /**
         * @param messageId 消息ID
         * @param eventRole 事件角色
         * @param eventType 事件类型
         * @param time 事件发生时间
         * @param deviceName 事件发生设备名称
         * @param channelName 事件发生通道名称
         * @param name 事件名称
         */
        public EVENT_INFO(long messageId, int eventRole, int eventType, long time, String deviceName, String channelName, String name){
            this.messageId = messageId;
            // Role and type are read outside the try, so an out-of-range int fails the whole
            // construction instead of falling back.
            this.emEventRole = EVENT_ROLE.values()[eventRole];
            this.emEventType = EVENT_TYPE.values()[eventType];
            this.unHappenTime = time;
            this.szDevName = deviceName;
            this.szChnName = channelName;
            this.szEventName = name;
            
            // Expected shape, e.g. {"eventName":"Motion","picArray":[{"pic":"a.jpg"}]}, which
            // gives eventName "Motion" and a one-element picture array holding "a.jpg".
            try {
                JSONObject msgObj = new JSONObject(szEventName);
                this.eventName=msgObj.getString("eventName");
                JSONArray picList=msgObj.getJSONArray("picArray");
                // An empty picArray leaves the array null rather than zero-length, and the loop
                // below then runs no times.
                if(picList!=null && picList.length()!=0){
                    arrDownLoadPicInfo=new String[picList.length()];
                }else {
                    arrDownLoadPicInfo=null;
                }
                for(int i=0;i<picList.length();i++){
                   JSONObject obj= picList.getJSONObject(i);
                    arrDownLoadPicInfo[i]=obj.getString("pic");
                }
            }catch (Exception e){
                e.printStackTrace();
                eventName=szEventName;
                arrDownLoadPicInfo=null;
            }
        }
    }

    /*************************************************/
    /*                                               */
    /*                录像管理                        */
    /*                                               */
    /*************************************************/

    /**
     * @brief 录像类型
     */
    public static enum RECORD_TYPE{
        /**
         * RECORD_INFO maps ints by position: 0 RT_TIME, 1 RT_ALARM, 2 RT_MANUAL, 3 RT_ALL.
         * getRecordType returns the same numbers.
         */
        RT_TIME,                    /**< 定时 */
        RT_ALARM,                   /**< 报警 */
        RT_MANUAL,                  /**< 手动 */
        RT_ALL                      /**< 全部 */
    }

    /**
     * @brief 录像来源
     */
    public static enum RECORD_SOURCE{
        /**
         * 0 is RS_LOCAL and 1 is RS_CLOUD. RECORD_INFO converts both ways with these numbers, and
         * RECORD_PLAY_INFO returns them.
         */
        RS_LOCAL,                   /**< 本地 */
        RS_CLOUD,                   /**< 平台 */
    }

    /**
     * @brief 录像速度动作
     */
    public static enum RECORD_SPEED_ACT{
        RSA_NORMAL,                  /**< 正常 */
        RSA_FAST,                    /**< 快放 */
        RSA_SLOW,                    /**< 慢放 */
    }


    /**
     * @brief 录像操作启动参数
     */
    public static class INVITE_SESSION_PAR{
        /**
         * The only constructor assigns both fields, so these initial values are always
         * overwritten. A null argument leaves its field null, and the matching getter then throws
         * NullPointerException.
         */
        private STREAM_INDEX emStreamIndex = STREAM_INDEX.SI_MAIN; /**< 流索引 */
        private STREAM_TYPE emStreamType = STREAM_TYPE.ST_TS_VIDEO; /**< 流类型 */

        public INVITE_SESSION_PAR(STREAM_INDEX emStreamIndex,STREAM_TYPE emStreamType){
            this.emStreamIndex = emStreamIndex;
            this.emStreamType = emStreamType;
        }

        /**
         * Returns the position rather than the constant, e.g. SI_SUB gives 1, for callers that
         * take plain ints.
         */
        public int getEmStreamIndex() {
            return emStreamIndex.ordinal();
        }

        public int getEmStreamType() {
            return emStreamType.ordinal();
        }
    }

    /**
     * @brief 录像信息
     */
    public static class RECORD_INFO{
        /**
         * Both constructors overwrite this initial value. The text must follow yyyy-MM-dd HH:mm:ss
         * for the Date getters to parse it.
         */
        public String sStartTime = "2015-09-08 08:30:00"; /**< 开始时间 */
        public String sEndTime = "2015-09-08 08:30:00";   /**< 结束时间 */
        /**
         * These fields have no initial value and are set by either constructor. Both int getters
         * throw NullPointerException if a null constant was passed in.
         */
        public RECORD_TYPE emRecordType;             /**< 录像类型 */
        public RECORD_SOURCE emRecordSource;         /**< 录像来源 */

        /**
         * @param sStartTime 录像开始时间
         * @param sEndTime 录像结束时间
         * @param recordType 录像类型
         * @param recordSource 录像来源
         */
        public RECORD_INFO(String sStartTime, String sEndTime, int recordType, int recordSource) {
            this.sStartTime = sStartTime;
            this.sEndTime = sEndTime;
            // Positions must be in range: recordSource 0 to 1 and recordType 0 to 3. Any other
            // value throws ArrayIndexOutOfBoundsException.
            this.emRecordSource = RECORD_SOURCE.values()[recordSource];
            this.emRecordType = RECORD_TYPE.values()[recordType];
        }

        /**
         * Takes the constants directly, so no range rule applies; the int getters still return
         * their ordinals.
         */
        public RECORD_INFO(String sStartTime, String sEndTime, RECORD_TYPE recordType, RECORD_SOURCE recordSource) {
            this.sStartTime = sStartTime;
            this.sEndTime = sEndTime;
            this.emRecordSource = recordSource;
            this.emRecordType = recordType;
        }

        public int getRecordSource() {
            return emRecordSource.ordinal();
        }

        public int getRecordType() {
            return emRecordType.ordinal();
        }

        public String getStartTime() {
            return sStartTime;
        }

        public String getEndTime() {
            return sEndTime;
        }

        /**
         * Builds a new formatter on each call, so no formatter instance is shared between threads.
         * Text that does not match the pattern, or null text, is caught and gives null, so callers
         * must check the result.
         */
        public Date getStartTimeForData(){
            Date data = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("zh"));
            try {
                data = formatter.parse(sStartTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * Parses sEndTime the same way as getStartTimeForData, with the same null result on
         * failure.
         */
        public Date getEndTimeForData(){
            Date data = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("zh"));
            try {
                data = formatter.parse(sEndTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        public void setStartTime(String sStartTime) {
            this.sStartTime = sStartTime;
        }

        public void setEndTime(String sEndTime) {
            this.sEndTime = sEndTime;
        }

        /**
         * Uses the same position mapping as the int constructor. An out-of-range value throws
         * before the field changes, so the old type is kept.
         */
        public void setEmRecordType(int emRecordType) {
            this.emRecordType = RECORD_TYPE.values()[emRecordType];
        }

        public void setEmRecordSource(int emRecordSource) {
            this.emRecordSource = RECORD_SOURCE.values()[emRecordSource];
        }
    }

    /**
     * @brief 录像播放信息
     */
    public static class RECORD_PLAY_INFO{
        /**
         * The constructor overwrites all five initial values. Only sEndTime and sPlayTime have
         * Date getters here, and each returns null for text that does not fit yyyy-MM-dd HH:mm:ss.
         */
        public String sStartTime = "2015-09-08 08:30:00"; /**< 开始时间 */
        public String sEndTime = "2015-09-08 08:30:00";   /**< 结束时间 */
        public String sFileStartTime = "2015-09-08 08:30:00"; /**< 文件开始时间 */
        public String sFileEndTime = "2015-09-08 08:30:00";   /**< 文件结束时间 */
        public String sPlayTime = "2015-09-08 08:30:00";  /**< 播放时间点 */
        public RECORD_TYPE emRecordType;             /**< 录像类型 */
        public RECORD_SOURCE emRecordSource;         /**< 录像来源 */

        public RECORD_PLAY_INFO(String sStartTime, String sEndTime, String sFileStartTime, String sFileEndTime, String sPlayTime,
                                RECORD_TYPE recordType, RECORD_SOURCE recordSource){
            this.sStartTime = sStartTime;
            this.sEndTime = sEndTime;
            this.sFileStartTime = sFileStartTime;
            this.sFileEndTime = sFileEndTime;
            this.sPlayTime = sPlayTime;
            this.emRecordType = recordType;
            this.emRecordSource = recordSource;
        }

        public String getStartTime() {
            return sStartTime;
        }

        public String getEndTime() {
            return sEndTime;
        }

        public Date getEndTimeForData(){
            Date data = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("zh"));
            try {
                data = formatter.parse(sEndTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        public String getFileStartTime() {
            return sFileStartTime;
        }

        public String getFileEndTime() {
            return sFileEndTime;
        }

        public String getPlayTime() {
            return sPlayTime;
        }

        public Date getPlayTimeForData(){
            Date data = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("zh"));
            try {
                data = formatter.parse(sPlayTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        /**
         * Returns 0 for RS_LOCAL and 1 for RS_CLOUD; it throws NullPointerException if the
         * constructor was given a null recordSource.
         */
        public int getRecordSource() {
            return emRecordSource.ordinal();
        }

        public int getRecordType() {
            return emRecordType.ordinal();
        }
    }


    /**
     * @brief 录像跳转信息
     */
    public static class RECORD_JUMP_INFO{
        /**
         * These fields have no initial values, so they hold exactly what the constructor got.
         * getPlayTimeForData returns null when sPlayTime is null or malformed.
         */
        public String sFileStartTime;
        public String sFileEndTime;
        public String sPlayTime;

        public RECORD_JUMP_INFO(String sFileStartTime, String sFileEndTime, String sPlayTime){
            this.sFileStartTime = sFileStartTime;
            this.sFileEndTime = sFileEndTime;
            this.sPlayTime = sPlayTime;
        }

        public String getFileStartTime() {
            return sFileStartTime;
        }

        public String getFileEndTime() {
            return sFileEndTime;
        }

        public String getPlayTime() {
            return sPlayTime;
        }

        public Date getPlayTimeForData(){
            Date data = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("zh"));
            try {
                data = formatter.parse(sPlayTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }
    }


    /**************************************************/
    /*                                                */
    /*                 呼叫连接,并链请求                 */
    /*                                                */
    /**************************************************/

    /**
     * @brief 链路角色
     */
    public static enum LINK_ROLE
    {
        /**
         * The declared order fixes each role's ordinal from 0 to 2 for code that passes roles as
         * ints.
         */
        CLIENT_TO_PLATFORM,    /**< 客户端到平台*/
        DEV_TO_PLATFORM,       /**< 设备主动连接平台请求转发 保留 */
        DEV_TO_STREAM_SERVER,  /**< 设备连接到流媒体服务器 */

    }

    /**************************************************/
    /*                                                */
    /*                 云台控制                        */
    /*                                                */
    /**************************************************/

    /**
     * @brief 云台相关动作
     */
    public static enum CAMERA_CONTROL_ACT{
        /**
         * The declared order gives each action an ordinal, from 0 for CCA_STOP to 23 for
         * CCA_HEAT_CLOSE. Adding an action anywhere but the end shifts every action after it.
         */
        CCA_STOP,       /**< 停止*/
        CCA_UP,         /**< 上*/
        CCA_DOWN,       /**< 下*/
        CCA_LEFT,       /**< 左*/
        CCA_RIGHT,      /**< 右*/
        CCA_LEFT_UP,    /**< 左上*/
        CCA_LEFT_DOWN,  /**< 左下*/
        CCA_RIGHT_UP,   /**< 右上*/
        CCA_RIGHT_DOWN, /**< 右下*/
        CCA_CALL_PRESET,  /**< 调用预置点*/
        CCA_SET_PRESET,   /**< 设置预置点*/
        CCA_DEL_PRESET,   /**< 删除预置点*/
        CCA_ZOOM_OUT,    /**< 变倍 变小*/
        CCA_ZOOM_IN,     /**< 变倍 变大*/
        CCA_FOCUS_NEAR,  /**< 变焦调近*/
        CCA_FOCUS_FAR,   /**< 变焦调远*/
        CCA_IRIS_BIG,    /**< 光圈扩大*/
        CCA_IRIS_SMALL,  /**< 光圈缩小*/
        CCA_WIPER_OPEN,  /**< 开雨刷*/
        CCA_WIPER_CLOSE, /**< 关雨刷*/
        CCA_LIGHT_OPEN,  /**< 开灯光*/
        CCA_LIGHT_CLOSE, /**< 关灯光*/
        CCA_HEAT_OPEN,   /**< 开加热*/
        CCA_HEAT_CLOSE,  /**< 关加热*/
    }

    /**************************************************/
    /*                                                */
    /*                 语音对讲                        */
    /*                                                */
    /**************************************************/

    public static enum TALKBACK_RESAULT{
        /**
         * RESAULT_UNKNOWERROR has ordinal 0 and RESAULT_SUCCEED has 1; nothing in this class
         * converts these by position.
         */
        RESAULT_UNKNOWERROR,         /**< 未知错误 */
        RESAULT_SUCCEED,             /**< 建立成功 */
        TALKBACK_ONLINE,             /**< 已在对讲 */
        TALKBACK_NOT_READY,          /**< 语音通道未准备好 */
    }

    public static enum BUILD_TALKBACK_STATE{
        BTS_TRYING,
        BTS_PREEMPT,
    }

    /**
     * Offers each field both as the constant and as its ordinal. The ordinal getters throw
     * NullPointerException if the constructor got null.
     */
    public static class TALKBACK_INFO{
        public STREAM_TYPE emStreamType;
        public BUILD_TALKBACK_STATE emBuildTalkbackState;

        public TALKBACK_INFO(STREAM_TYPE emStreamType, BUILD_TALKBACK_STATE emBuildTalkbackState){
            this.emStreamType = emStreamType;
            this.emBuildTalkbackState = emBuildTalkbackState;
        }

        public STREAM_TYPE getStreamType() {
            return emStreamType;
        }

        /**
         * Uses the declared order of STREAM_TYPE, e.g. ST_G711A gives 3.
         */
        public int getStreamTypeToInt() {
            return emStreamType.ordinal();
        }

        public BUILD_TALKBACK_STATE getBuildTalkbackState() {
            return emBuildTalkbackState;
        }

        /**
         * BTS_TRYING gives 0 and BTS_PREEMPT gives 1.
         */
        public int getBuildTalkbackStateToInt() {
            return emBuildTalkbackState.ordinal();
        }
    }
}
