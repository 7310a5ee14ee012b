package app.auth;

import rocks.castl.castl.model.config.ParticleConfig;

/**
 * Maps each particle animation type to its case index for switch statements.
 */
public final class ParticleAnimationSwitchMap {

  /**
   * The array is indexed by ordinal and sized to the enum, so reordering constants keeps it valid.
   * A constant not listed below maps to 0.
   */
  public static final int[] $SwitchMap$rocks$castl$castl$model$config$ParticleConfig$AnimationType = new int[ParticleConfig.AnimationType.values().length];

  static {
    // Case numbers 1 to 5 follow the order of these lines.
    $SwitchMap$rocks$castl$castl$model$config$ParticleConfig$AnimationType[ParticleConfig.AnimationType.shootStar.ordinal()] = 1;
    $SwitchMap$rocks$castl$castl$model$config$ParticleConfig$AnimationType[ParticleConfig.AnimationType.starSparkle.ordinal()] = 2;
    $SwitchMap$rocks$castl$castl$model$config$ParticleConfig$AnimationType[ParticleConfig.AnimationType.challengeRating.ordinal()] = 3;
    $SwitchMap$rocks$castl$castl$model$config$ParticleConfig$AnimationType[ParticleConfig.AnimationType.starExplosion.ordinal()] = 4;
    $SwitchMap$rocks$castl$castl$model$config$ParticleConfig$AnimationType[ParticleConfig.AnimationType.valueOf("default").ordinal()] = 5;
  }
}
