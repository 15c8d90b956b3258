package cameracore;

/** The characteristics of one camera. */
public interface CharacteristicsSource {
}
