package ibase.webitm.utility;

/**
 * The checked exception of the ERP's web layer.
 */
public class ITMException extends Exception {

	private static final long serialVersionUID = 1L;
}
