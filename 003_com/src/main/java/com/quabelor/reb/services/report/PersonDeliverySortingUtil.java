package com.quabelor.reb.services.report;

// SKELETON
public class PersonDeliverySortingUtil {
}
