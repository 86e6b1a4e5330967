/*
 * Each constant also keeps the model name stored for it; getModelName() gives that text, for
 * example "ChatBI_Embedding" for CHATBI_EMBEDDING, while name() gives the constant itself.
 */
package kd.ai.chatbi.recallengine.vector.embedding;

/**
 * Embedding models that gai_cbi_config.indexservice may name. A constant's name() is the number
 * of an embedding service instance of the host's AI-service app; CHATBI_EMBEDDING is the built-in
 * choice, stored by its model name, which calls the url, model and auth of the config row.
 */
public enum EmbeddingModel {
    CHATBI_EMBEDDING("ChatBI_Embedding");

    private final String modelName;

    EmbeddingModel(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }
}
