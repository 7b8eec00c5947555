package com.taldarix.nightfront.store

/** Who may write a shared-store file: this computer, or nobody here (read-only). */
enum class Ownership { OWNED, READ_ONLY }
