package kd.epm.eb.spread.template.spreadmanager.serializer;

import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;

/**
 * 表格模型的缓存文本（动态与固定报表相同）
 */
public class EbSpreadManagerSerializerUtil extends FixSpreadManagerSerializerUtil {
}
