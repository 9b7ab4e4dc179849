// Stand-in for MaterialIntroView's FocusGravity: where on the target the highlight is centred.
package co.mobiwise.materialintro.shape;

public enum FocusGravity { CENTER }
