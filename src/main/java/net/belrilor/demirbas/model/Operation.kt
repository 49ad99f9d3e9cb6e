/*
 * These values name the stages and outcomes of delete, post, database-connection, access-check and
 * login operations.
 */
package net.belrilor.demirbas.model

enum class Operation {
    STARTED, ENDED, DELETE_STARTED, DELETE_SUCCESSFUL, POST_STARTED, DB_CONNECT_SUCCESS, DB_CONNECT_FAIL, GET_API_URL_STARTED, CHECK_ACCESS_STARTED, ACCESS_ALLOWED, ACCESS_DENIED, LOGIN_STARTED, USER_NOT_FOUND;
}
