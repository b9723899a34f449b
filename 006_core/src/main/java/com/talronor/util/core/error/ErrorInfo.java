/*
 * Holds one immutable error record; every shorter constructor delegates to the six-argument one,
 * filling detail and solutionHint with "" and reference with null. Equality looks only at level,
 * type and message, and ordering only at level.
 */
package com.talronor.util.core.error;

/**
 * Clase POJO para almacenar información sobre un error
 */
public class ErrorInfo implements Comparable<ErrorInfo> {
	
	private final ErrorLevel level;
	private final String type;
	private final String message;
	private final String detail;
	private final String solutionHint;
	private final Object reference;
	
	public ErrorInfo(ErrorLevel level, String type, String message, String detail, String solutionHint, Object reference) {
		super();
		this.level = level;
		this.type = type;
		this.message = message;
		this.detail = detail;
		this.solutionHint = solutionHint;
		this.reference = reference;
	}

	public ErrorInfo(ErrorLevel level, String type, String message, String detail, String solutionHint) {
		this(level, type, message, detail, solutionHint, null);
	}
	
	public ErrorInfo(ErrorLevel level, String type, String message, String detail) {
		this(level, type, message, detail, "", null);
	}
	
	public ErrorInfo(ErrorLevel level, String type, String message, String detail, Object reference) {
		this(level, type, message, detail, "", reference);
	}

	public ErrorInfo(ErrorLevel level, String type, String message) {
		this(level, type, message, "", "", null);
	}
	
	public ErrorInfo(ErrorLevel level, String type, String message, Object reference) {
		this(level, type, message, "", "", reference);
	}
	
	public ErrorLevel getLevel() {
		return level;
	}
	
	public String getType() {
		return type;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getDetail() {
		return detail;
	}
	
	public String getSolutionHint() {
		return solutionHint;
	}
	
	public Object getReference() {
		return reference;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof ErrorInfo) {
			ErrorInfo other = (ErrorInfo) obj;
			boolean theSame = false;
			// Level is compared by enum identity, while type and message are compared ignoring
			// case; detail, hint and reference play no part. A null type or message on this
			// instance throws NullPointerException.
			if(level == other.getLevel() && 
					type.equalsIgnoreCase(other.getType()) &&
							message.equalsIgnoreCase(other.getMessage())) {
				theSame = true;
			}
			return theSame;
		}
		
		// Any argument that is not an ErrorInfo, null included, reaches Object.equals, which is
		// false here because it cannot be this instance.
		return super.equals(obj);
	}

	@Override
	public int compareTo(ErrorInfo o) {
		// Sorting follows ErrorLevel declaration order, so INFO comes before ERROR; two entries at
		// the same level compare as 0 even when equals finds them different.
		return this.level.compareTo(o.getLevel());
	}

}
