/*
 * Stand-in for the host platform's SDK: marks a property that is a field of the entity.
 */
package kd.bos.entity.property;

public interface IFieldHandle {
}
