package flipboard.activities;

// PLACEHOLDER
public final class ActivitiesPlaceholder {}
