package com.sydarex.h264module;

/**
 * @brief H264解码数据类，封装jni接口
 */
public class H264Decoder {

    public H264Decoder(){
    }



    /*
    * @fn  初始化解码库
    * @return 返回解码库结构体指针，供其他解码接口作为参数传入使用
    */
    public native long initDecoder();

    /*
    * @fn  解码
    * @param  输入解码库结构体
    * @param  输入需要解码的视频数据
    * @param  输入视频数据长度
    * @param  输出解码出来的视频数据
    * @return 返回解码结果
    */
    public native int dalDecoder(long lHandler, byte[] inData, int dwInDataSize, byte[] outData, int[] imgSize);

    /*
    * @fn  释放解码库
    * @param  输入解码库结构体
    */
    public native void releaseDecoder(long lHandler);


    // Loads the native decoder library when the class is initialized.
    static {
        System.loadLibrary("H264Module-jni");
    }

}
