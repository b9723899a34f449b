/*
 * Splits a validation error message into row, column, offending value, trailing message text and
 * tag. The constructor strips the first CRLF, keeps the referenced content and runs parse, which
 * fills the fields in a fixed order. Row and column come first because parseTagAndValue uses them
 * to find the line in the referenced content, and it may replace the value taken from the message.
 * Anything not found stays -1 for numbers and empty for text.
 */
package com.talronor.elster.kernel.models;

public class XmlErrInfo {

    private String _tag = "";
    private int _row = -1;
    private int _col = -1;
    private String _value = "";
    private String _msgAfterValue = "";
    private String _orgMessage = "";
    private String _refContent = "";

    public XmlErrInfo(String message, String refCont) {
        this._orgMessage = message.replaceFirst("(\r\n)", "");
        this._refContent = refCont;
        parse();
    }

    public void setTag(String value) {
        this._tag = value;
    }

    public String getTag() {
        return this._tag;
    }

    public void setRow(int value) {
        this._row = value;
    }

    public void setRow(String value) {
        // Empty or non-numeric text gives -1, the same as when no row was found.
        try {
            this._row = Integer.parseInt(value);
        } catch (Exception err) {
            this._row = -1;
        }
    }

    public int getRow() {
        return this._row;
    }

    public void setCol(int value) {
        this._col = value;
    }

    public void setCol(String value) {
        try {
            this._col = Integer.parseInt(value);
        } catch (Exception err) {
            this._col = -1;
        }
    }

    public int getCol() {
        return this._col;
    }

    public void setValue(String value) {
        this._value = value;
    }

    public String getValue() {
        return this._value;
    }

    public void setMsgAfterValue(String value) {
        this._msgAfterValue = value;
    }

    public String getMsgAfterValue() {
        return this._msgAfterValue;
    }

    public void setOrginalMessage(String value) {
        this._orgMessage = value;
    }

    public String getOrginalMessage() {
        return this._orgMessage;
    }

    private void parse() {
        setRow(parseRow());
        setCol(parseCol());
        setValue(parseValue());
        setMsgAfterValue(parseMsgAfterValue());
        parseTagAndValue();

    }

    private String parseRow() {
        return parseNamedEntry("in Zeile");
    }

    private String parseCol() {
        // The column ends at a colon, so "in Spalte 12:" gives "12".
        return parseNamedEntry("in Spalte", " ", ":");
    }

    private String parseValue() {
        return parseNamedEntryInQuotes("value");
    }

    private String parseNamedEntryInQuotes(String name) {
        return parseNamedEntry(name, " '", "'");
    }

    private String parseNamedEntry(String name) {
        return parseNamedEntry(name, " ", " ");
    }

    /**
     * For "in Zeile 5 in Spalte" with name "in Zeile", posBegin moves to the space after the name,
     * and the text up to the next terminator, "5", is returned; a missing name or terminator gives
     * "".
     */
    private String parseNamedEntry(String name, String beforeValue, String afterValue) {

        int posBegin = _orgMessage.indexOf(name + beforeValue);
        if (posBegin > -1) {

            posBegin += (name + beforeValue).length() - 1;
            int posEnd = _orgMessage.indexOf(afterValue, posBegin + 1);
            if (posEnd > -1) {
                return _orgMessage.substring(posBegin + 1, posEnd);
            }
        }
        return "";
    }

    private String parseMsgAfterValue() {

        int posBegin = _orgMessage.indexOf("value '");
        if (posBegin > -1) {
            posBegin += "value '".length() - 1;
            int posEnd = _orgMessage.indexOf("'", posBegin + 1);
            if (posEnd > -1) {
                // Takes the text after the value's closing quote and drops one trailing quote, so
                // "value 'abc' is not valid'" gives "is not valid".
                StringBuilder msg = new StringBuilder(_orgMessage.substring(posEnd + 1).trim());
                if (msg.length() > 0 && msg.charAt(msg.length() - 1) == '\'') {
                    msg.deleteCharAt(msg.length() - 1);
                }
                return msg.toString().trim();
            }
        }
        return "";

    }

    private void parseTagAndValue() {
        // Needs non-empty content and both row and column parsed; the row is 1-based, hence the
        // -1.
        if (_refContent != null && _refContent.isEmpty() == false
                && this.getRow() > -1 && this.getCol() > -1) {

            String line = getLineOfCont(getRow() - 1);
            // A row past the end of the content gives an empty line, which holds no tag.
            if (line.isEmpty()) {
                return;
            }
            int beginTag, endTag;
            // The column is one past the closing '>', so for "<Kz81>abc</Kz81>" with column 17,
            // endTag is 15, '/' is at 10, and the result is tag "Kz81" with value "abc".
            endTag = getCol() - 2;
            beginTag = line.lastIndexOf('/', endTag);
            if (beginTag == -1) {
                beginTag = line.lastIndexOf('<', endTag);
                setTag(line.substring(beginTag + 1, endTag));
            } else {
                setTag(line.substring(beginTag + 1, endTag));
                endTag = line.lastIndexOf('>', beginTag);
                if (endTag > -1) {
                    setValue(line.substring(endTag + 1, beginTag - 1));
                }
            }
        }

    }

    private String getLineOfCont(int lineno) {
        // Lines are split on "\n" only, so any carriage return stays at the end of its line.
        String[] lines = _refContent.split("\n");
        if (lineno < lines.length) {
            return lines[lineno];
        } else {
            return "";
        }
    }
}
