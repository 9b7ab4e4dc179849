// Stand-in for MaterialIntroView's Focus: how much of the target the highlight covers.
package co.mobiwise.materialintro.shape;

public enum Focus { NORMAL }
