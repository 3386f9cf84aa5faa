package com.velrevik.drive

/** State of the Drive session gate. */
enum class Gate { Loading, NeedServices, NeedAccount, Ready }
