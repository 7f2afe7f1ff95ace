package com.mitebex.apex.model.notifications.person;

public class PersonAlert {
}
