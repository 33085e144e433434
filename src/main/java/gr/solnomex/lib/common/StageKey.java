/*
 * Identifies a point in an analysis by stage plus an optional substage, and can serve as a JSON
 * map key. The serializer writes the whole record as JSON text into the field name, and the key
 * deserializer hands that text to Json.read to rebuild a StageKey.
 */
package gr.solnomex.lib.common;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fenrevel.library.encoding.Json;

import java.io.IOException;
import java.util.Objects;

@JsonSerialize(keyUsing = StageKey.StageKeySerializer.class)
@JsonDeserialize(keyUsing = StageKey.StageKeyDeserializer.class)
public record StageKey(
    @JsonProperty("stage") AnalysisStage stage,
    @JsonProperty("substage") String substage
) {

  public static StageKey of(AnalysisStage stage) {
    return new StageKey(stage, null);
  }

  /**
   * The second argument becomes the substage.
   */
  public static StageKey of(AnalysisStage stage, String substage) {
    return new StageKey(stage, substage);
  }

  @Override
  public String toString() {
    // Uses the stage's display label, so of(LOADINGDATASET, "2") prints "Data loading_2", and a
    // null substage adds no suffix.
    return this.stage + (this.substage == null ? "" : "_" + this.substage);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping the record usable in hash maps.
    return Objects.hash(this.substage, this.stage);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final StageKey other = (StageKey) obj;
    return Objects.equals(this.substage, other.substage) && this.stage == other.stage;
  }

  @JsonProperty("stage")
  public AnalysisStage stage() {
    return stage;
  }

  public static class StageKeyDeserializer extends KeyDeserializer {
    @Override
    public StageKey deserializeKey(final String key, final DeserializationContext ctxt) throws IOException {
      return Json.read(key, StageKey.class);
    }
  }

  public static class StageKeySerializer extends JsonSerializer<StageKey> {

    @Override
    public void serialize(StageKey value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
      gen.writeFieldName(Json.writeAsString(value));
    }
  }
}
