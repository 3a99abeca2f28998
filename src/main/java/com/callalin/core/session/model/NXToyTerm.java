package com.callalin.core.session.model;

import java.util.List;

/**
 * One term of service. isAgree: 0 unanswered, 1 agreed, 2 declined. isOptional: -1 required, 1 or 2
 * optional (0 while a dialog adds it locally). type names kinds such as "toast" or "nightpush".
 */
public class NXToyTerm {
    public int termID;
    public int isOptional;
    public int isAgree;
    public int optional;
    public String title;
    public String contents;
    public List<String> type;

    @Override
    public String toString() {
        return "NXToyTerm(termID=" + termID + ", isOptional=" + isOptional + ", isAgree=" + isAgree + ", title=" + title + ")";
    }
}
