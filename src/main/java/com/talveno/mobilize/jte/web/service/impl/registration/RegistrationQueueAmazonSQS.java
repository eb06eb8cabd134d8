package com.talveno.mobilize.jte.web.service.impl.registration;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Shared SQS plumbing for the post and poll queues. Subclasses set sqs, queueName and queueUrl in
 * initialize and supply the loop by overriding run.
 */
public class RegistrationQueueAmazonSQS extends RegistrationQueueBase implements Runnable {
  
  /**
   * the default will be used unless overridden by PARAM3
   */
  protected static String DEFAULTQUEUENAME = "registrationqueue";
  /**
   * System property naming the queue, consulted only when no name was given through setQueueName.
   */
  protected static String QUEUEPARAM = "PARAM3";
  /**
   * System property with the SQS endpoint URL, e.g. http://127.0.0.1:9324; the SDK's own when unset.
   */
  protected static String ENDPOINTPARAM = "SQS_ENDPOINT";

  /**
   * The Amazon Queue Manager Instance
   */
  protected AmazonSQS sqs;
  
  /**
   * the url to the target queue
   */
  protected String queueUrl;
  
  /**
   * the thread used for queue processing
   */
  protected Thread queueThread;
  
  /**
   * flag to control thread continuation
   */
  protected boolean runThread = true;

  /**
   * Empty here. startQueueThread runs this method, so a subclass must override it to do any work.
   */
  public void run() {
  }
  
  /**
   * Restrict the Amazon request logger to errors only
   */
  protected void setAmazonLogger() {
    Logger sqsLogger = Logger.getLogger("com.amazonaws.request");
    if (sqsLogger != null) {
      sqsLogger.setLevel(Level.ERROR);
    }
  }
  
  /**
   * Method to create the thread 
   */
  protected void startQueueThread(String threadName) {
    // The new thread runs this instance's run, so sqs and queueUrl must be set before this is
    // called.
    queueThread = new Thread(this);
    queueThread.setName(threadName);
    queueThread.start();
  }
  

  /**
   * Method to create a connection to Amazon SQS
   * @return
   * @throws AmazonServiceException
   */
  protected AmazonSQS getSQSConnection() throws AmazonServiceException {
    AWSCredentials credentials = getSecurityCredentials();
    AmazonSQS sqs = new AmazonSQSClient(credentials);
    String endpoint = System.getProperty(ENDPOINTPARAM);
    if (endpoint != null && endpoint.length() > 0) {
      sqs.setEndpoint(endpoint);
    }
    return sqs;
  }
  
  /**
   * Return basic amazon security credentials based on the Amazon system properties
   * 
   * @return
   */
  protected AWSCredentials getSecurityCredentials() {
    // The keys come from the system properties AWS_ACCESS_KEY_ID and AWS_SECRET_KEY, not from
    // environment variables.
    return new BasicAWSCredentials(System.getProperty("AWS_ACCESS_KEY_ID"), System.getProperty("AWS_SECRET_KEY"));
  }
  
  /**
   * Using the given target queueName find the amazon queue URL that is to be used for this session
   * @param sqsper
   * @param queueName
   * @return
   * @throws Exception
   */
  protected String getQueueUrl(AmazonSQS sqsper, String queueName) throws Exception {
    String url = "";
    List<String> queueUrls = getAvailableUrls(sqsper);
    Iterator<String> iter = queueUrls.iterator();
    while (iter.hasNext()) {
      String queueUrl = iter.next();
      // Matching is on the whole last path segment and the first listed URL wins.
      if (queueUrl.endsWith("/" + queueName)) {
        url = queueUrl;
        break;
      }
    }
    // Throwing on no match is what lets validateQueueUrl retry until the queue appears.
    if (url.isEmpty()) {
      throw new Exception("Unable to locate queue url with name " + queueName);
    }
    return url;
  }
  
  /**
   * Return all available Urls for queues on the account
   * @param sqsper
   * @return
   * @throws AmazonServiceException
   */
  protected List<String> getAvailableUrls(AmazonSQS sqsper) throws AmazonServiceException {
    return sqs.listQueues().getQueueUrls();
  }
  
  /**
   * Resolve the queue name either from a prior override, a system parameter or use the default
   * @return
   */
  protected String resolveQueueName() {
    String name = queueName;
    // An empty string counts as unset at each step. The order is setQueueName value, then PARAM3,
    // then "registrationqueue".
    if (queueName == null || queueName.length() == 0) {
      name = System.getProperty(QUEUEPARAM);
    }
    if (name == null || name.length() == 0) {
      name = DEFAULTQUEUENAME;
    }
    return name;
  }
  
  /**
   * Method to generate the result to the thread call to determine if it should continue
   * @return
   */
  protected boolean continuePoll() {
    // Loop condition for run, checked once per pass. Subclasses override this to stop their
    // thread.
    return this.runThread;
  }

}
