// Stand-in for the Cosmic platform's AbstractMetadata: design metadata of a form or an entity.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
