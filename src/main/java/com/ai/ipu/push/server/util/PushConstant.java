/*
 * Holds the push server's shared constants: character encoding, message separator byte, heartbeat
 * period, string and integer result codes, message type names, HTTP header keys, configuration
 * keys and MQTT QoS cache naming. Nested classes group the session, configuration and MQTT keys.
 * The separator is the first byte of its one-character string under the platform default charset,
 * and the line separator is read from system properties when the class loads.
 */
package com.ai.ipu.push.server.util;

/**
 * 常量
 **/
public class PushConstant {
	
    /**
     * 换行符
     */
    public static final String LINE_SEPARATOR = System.getProperties().getProperty("line.separator");
	/**
	 * 消息结束符
	 */
    public static final byte MESSAGE_SEPARATE = "\b".getBytes()[0];
    
    /**
     * 初始长度
     */
    public static final int INIT_SIZE = 128;
    
	/**
     * 前缀协议
     */
    public static final String PREFIX_PROTOCOL = "tcp://";
    
	
	/**
	 * 编码
	 */
	public static final String ENCODE = "UTF-8";
	/**
	 * 心跳检测周期(毫秒)
	 */
	public static final int HEARTBEAT_TIME = 10000;
	/**
	 * 注册不成功
	 */
    public static final String CODE_404 = "404";
    /**
     * 注册用户重复
     */
    public static final String CODE_403 = "403";
	/**
	 * 不支持的操作
	 */
    public static final String CODE_405 = "405";
	/**
	 * 成功
	 */
    public static final String CODE_200 = "200";
	/**
	 * 上传进行中
	 */
    public static final String CODE_206 = "206";
	/**
	 * 系统错误
	 */
    public static final String CODE_500 = "500";
	
    
	
    /**
     *  发text消息
     */
    public static final String TYPE_TEXT="text";
    
    
    /**
     * 注册
     */
    public static final  String TYPE_REGISTER = "register";
    
    /**
     * 响应
     */
    public static final String TYPE_REPLY = "reply";
    /**
     * 传送文件
     */
    public static final String TYPE_FILE = "file";
    
    /**
     * HTTP header||协议版本
     **/
    public static final String VERSION = "VERSION";
    
    /**
     * HTTP header||URI
     **/
    public static final String REQUEST_URI = "REQUEST_URI";
    
    /**
     * HTTP header||状态值
     **/
    public static final String X_STATUS_CODE = "X_STATUS_CODE";
    
    /** HTTP header||结果信息 **/
    public static final String X_RESULT_INFO = "X_RESULT_INFO";
    
    //存储错误信息编码
    public static final int CODE_SUCCESS = 1;//成功
	
	/**
	 * Integer result pair, with CODE_SUCCESS as 1 and this as -1, kept apart from the string
	 * status codes above.
	 */
	public static final int CODE_FAIL = -1;//失败
    
    /**
     * Push Session Key
     **/
    public static class PushSession {
        /**
         * Key names for values kept in a push session: account, heartbeat and bind time.
         */
        public static final String KEY_ACCOUNT = "account";

        public static final String KEY_HEARTBEAT = "heartbeat";

        public static final String KEY_BIND_TIME = "bindtime";

    }

    /**
     * Key names read from the server configuration.
     */
    public static class Config {
        /**
         * Package-path form of the default configuration name; NETTY_SERVER_CONFIG below is the
         * bare name.
         */
        public static final String NETTY_SERVER_DEFAULT_CONFIG = "com/ai/ipu/push/server/config/netty_server";

        public static final String NETTY_SERVER_CONFIG = "netty_server";

        // 注册验证
        public static final String SERVER_REGISTER_KEY = "serverRegisterKey";

        // 管理端连接接口
        public static final String MGMT_SERVER = "mgmtServer";

        // 是否采用集群
        public static final String IS_CLUSTER = "isCluster";

        // UDP 日志地址及端口
        public static final String UDP_LOG_HOST = "udpLogHost";

        /**
         * Paired with UDP_LOG_HOST to address the UDP log destination.
         */
        public static final String UDP_LOG_PORT = "udpLogPort";

        // 是否启用日志
        public static final String ENABLE_LOG = "enableLog";
    }

    /**
     * Naming for the QoS 1 cache; QOS_CACHE_SUFFIX is appended to hash keys, so a key "abc"
     * becomes "abc_qos1".
     */
    public static class Mqtt {
        // qos Cache 内Hash后缀
        public static final String QOS_CACHE_SUFFIX = "_qos1";

        // qos Cache 缓存标识
        public static final String QOS_CACHE = "ssn";
    }
}
