/*
 * The constant's name() is the type string sent, so renaming a constant changes what the service
 * receives.
 */
package kd.ai.chatbi.common.enums;

/**
 * Kinds of knowledge kept in the vector store; the constant's name is the type sent to the
 * search service.
 */
public enum VectorTypeEnum {
    metric, dimension, business, caseSet, showConfig
}
