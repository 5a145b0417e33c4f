/*
 * Holds the string keys of the encryption-scheme form: its fields, a version entry, request
 * parameters, response fields and the service name. Every value is a compile-time constant, so
 * calling classes copy it in when they compile. A changed value therefore takes effect in them
 * only after they are rebuilt.
 */
package kd.bos.permission.cache.constant;

/**
 * 加密方案表及字段
 */
public class EncryptionSchemeConst {
    public static final String KEY_FORM_SCHEME = "perm_encryptionscheme";
    public static final String KEY_ID = "id";
    public static final String KEY_ALGORITHM = "algorithm";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_NAME = "name";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_IS_SYSTEM_SET = "is_system";
    public static final String KEY_SCHEME_KEY = "scheme_key";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_TRUST_KEY = "trust_key";
    public static final String KEY_TRUST_DATA_KEY = "trust_data_key";
    public static final String KEY_TRUST_DATA_KEY_TAG = "trust_data_key_tag";
    public static final String KEY_USAGE = "usage";
    public static final String KEY_CURRENT_VERSION = "current_version";

    /**
     * Rotation state of a scheme: a due date and a count. PARAM_MAX_ROTATE_COUNT below names the
     * key of the maximum count.
     */
    public static final String KEY_NEXT_ROTATION_DATE = "next_rotation_date";
    public static final String KEY_ROTATE_COUNT = "rotate_count";

    //方案版本表
    public static final String KEY_VERSION_ENTITY = "version_entity";
    /**
     * Fields of each row of the entry named by KEY_VERSION_ENTITY. ORIGINAL_VERSION gives the
     * first version as the string "1.0", not as a number.
     */
    public static final String KEY_VERSION = "version";
    public static final String KEY_ROTATION_TIME = "rotation_time";
    //本地KEY
    public static final String KEY_SCHEMA_KEY = "schema_key";

    //参数字段
    public static final String PARAM_SCHEME_IDS = "schemeIds";
    public static final String PARAM_ACCESS_TOKEN = "access_token";
    public static final String PARAM_KMS_KEY = "kms.key";

    //返回参数
    public static final String PARAM_ERROR_CODE = "errorcode";
    /**
     * Response keys for an error code, the payload, a description and a success flag.
     */
    public static final String PARAM_DATA = "data";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_IS_SUCCESS = "success";
    //服务名称
    public static final String API_SERVICE_NAME = "EncryptSchemeService";
    //最大轮替次数
    public static final String PARAM_MAX_ROTATE_COUNT = "max_rotate_count";

    public static final String PARAM_CYCLE_INTERVAL_LIMIT = "cycle_interval_limit";
    public static final String PARAM_CYCLE_INTERVAL_LIMIT_UNIT = "cycle_interval_limit_unit";

    /**
     * 分隔符
     */
    public static final String SPLIT_TAG = "#";

    //初始版本
    public static final String ORIGINAL_VERSION ="1.0";
}
