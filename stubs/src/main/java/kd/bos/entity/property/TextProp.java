// Stand-in for the Cosmic platform's TextProp: a text property of an entity.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
}
