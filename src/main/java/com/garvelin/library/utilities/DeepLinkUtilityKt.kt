package com.garvelin.library.utilities
