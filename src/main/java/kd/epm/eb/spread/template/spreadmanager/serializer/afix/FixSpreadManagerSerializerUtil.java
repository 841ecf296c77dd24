/*
 * Round-trips a spread model through cache text: toJson serializes it with ObjectSerialUtil and
 * wraps the result under "areaManager" in a JSON object, and read unwraps that key and
 * deserializes it.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import java.util.Collections;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * 固定报表表格模型的缓存文本：{"areaManager": 序列化的表格模型}
 */
public class FixSpreadManagerSerializerUtil {

    public static String toJson(IEbSpreadManager spreadManager) {
        return JSON.toJSONString(Collections.singletonMap("areaManager", ObjectSerialUtil.toByteSerialized(spreadManager)));
    }

    public static IEbSpreadManager read(String json) {
        return (IEbSpreadManager) ObjectSerialUtil.deSerializedBytes(JSON.parseObject(json).getString("areaManager"));
    }
}
