package media.util;

/** What a rate limit applies to: All covers every category, Unknown only falls under All. */
public enum Category {
    All,
    Default,
    Error,
    Session,
    Attachment,
    Transaction,
    Security,
    UserReport,
    Unknown
}
