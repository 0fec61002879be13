// Stand-in for the sign-in service's SDK (AWS Cognito): see README, "Stand-ins".
package com.amazonaws.services.cognitoidentityprovider.model

/**
 * Extends Exception directly in this stub, unlike the AWS SDK, where it is an
 * AmazonServiceException.
 */
class NotAuthorizedException(message: String) : Exception(message)
