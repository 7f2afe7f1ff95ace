package com.mitebex.foundation.utility;
