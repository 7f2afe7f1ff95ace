package com.mitebex.foundation.log;

// Marker type for the package constructor of the backup file comparator.
class APRollingFileAppender$1 {}
