package unnamed;

public interface Actions {
	/**
	 * Form field hook: validate runs before setValue stores a value, and false refuses it.
	 */
	public interface Action {
		/**
		 * value is the text offered for field, checked before field holds it.
		 */
		public boolean validate(Page.FormField field, String value);
	}
}
