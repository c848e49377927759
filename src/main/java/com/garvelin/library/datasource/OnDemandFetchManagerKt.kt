package com.garvelin.library.datasource
