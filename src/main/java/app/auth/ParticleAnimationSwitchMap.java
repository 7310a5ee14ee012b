/*
 * A static block fills an ordinal-indexed array once at class load, giving five animation types
 * the case numbers 1 through 5.
 */
package app.auth;

import rocks.castl.castl.model.config.ParticleConfig;

/**
 * Maps each particle animation type to its case index for switch statements.
 */
public final class ParticleAnimationSwitchMap {

  /**
   * Any type not set below stays 0, so a switch over these values reaches its default branch for
   * it.
   */
  public static final int[] ANIMATION_TYPE = new int[ParticleConfig.AnimationType.values().length];

  static {
    ANIMATION_TYPE[ParticleConfig.AnimationType.shootStar.ordinal()] = 1;
    ANIMATION_TYPE[ParticleConfig.AnimationType.starSparkle.ordinal()] = 2;
    ANIMATION_TYPE[ParticleConfig.AnimationType.challengeRating.ordinal()] = 3;
    ANIMATION_TYPE[ParticleConfig.AnimationType.starExplosion.ordinal()] = 4;
    ANIMATION_TYPE[ParticleConfig.AnimationType.valueOf("default").ordinal()] = 5;
  }
}
