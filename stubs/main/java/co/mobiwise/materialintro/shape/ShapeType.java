// Stand-in for MaterialIntroView's ShapeType: the shape of the highlight.
package co.mobiwise.materialintro.shape;

public enum ShapeType { CIRCLE }
