package com.talveno.mobilize.jte.web.service.impl.registration;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueInitializationException;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueRuntimeException;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Producer side. Callers put registrations on an in-memory queue, and a background thread sends
 * each one to SQS as an XML message.
 */
public class RegistrationQueuePostSQS extends RegistrationQueueAmazonSQS implements RegistrationQueue, Runnable {
  
  protected static final Log logger = LogFactory.getLog(RegistrationQueuePostSQS.class);
  
  /**
   * Master registration queue
   */
  private LinkedBlockingQueue<Registration> queue = null;
  
  /**
   * Time to wait between retries while validating the queue url
   */
  protected Integer queueCheckSleep;

  
  /**
   * Constructor
   */
  protected RegistrationQueuePostSQS() {
    // The queue is unbounded, so put never blocks. Registrations still waiting here are lost if
    // the process stops.
    this.setQueue(new LinkedBlockingQueue<Registration>());
    // 10000 ms between URL checks. With six retries, validateQueueUrl waits at most about 60
    // seconds before giving up.
    this.queueCheckSleep = new Integer(10000);
  }
  
  /**
   * Initialize the queue 
   */
  public void initialize() throws RegistrationQueueInitializationException {
    try {
      this.setAmazonLogger();
      sqs = this.getSQSConnection();
      queueName = this.resolveQueueName();
      // The queue must exist and its URL must be known before the thread starts, because run reads
      // sqs and queueUrl.
      this.createQueue(sqs, queueName);
      queueUrl = this.validateQueueUrl(sqs, queueName);
      startQueueThread("SQS Register Post Thread");
      logger.info("Amazon SQS Queuing Initialed, using queue " + queueName);
    } catch (Exception exception) {
      logger.error("Failure to initialize Amazon SQS Queue", exception);
      // Only the message text is kept. The cause and its stack trace are logged above.
      throw new RegistrationQueueInitializationException(exception.getMessage());
    }
  }
  
  /**
   * Queue the given registration for saving in an external storage 
   * @param register
   */
  public void queueRegistration(Registration register) throws RegistrationQueueRuntimeException {
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Queue Registration for save " + register.toString());
      }
      // Returns at once; the actual send happens later on the post thread.
      this.getQueue().put(register);
    } catch (Exception exception) {
      logger.error("Error accepting registration data, " +  register.toString(), exception);
      throw new RegistrationQueueRuntimeException("Exception to accept queue data - " 
          + exception.toString());
    }
  }
  
  @Override
  public void run() {
    logger.info("Amazon SQS Post Thread Starting");
    while (continuePoll()) {
      try {
        // take blocks while the queue is empty, so the loop does not spin. continuePoll is only
        // rechecked after an item arrives.
        Registration register = this.getQueue().take();
        String data = Registration.exportRegistrationToXmlString(register);
        postToQueue(sqs, queueUrl, data);
      } catch (Exception exception) {
        // A registration whose send fails is logged and dropped, not requeued.
        logger.error("Exception Posting Registration data to SQS queue", exception);
      }
    }
    logger.info("Amazon SQS Post Thread Terminating");
  }
  
  /**
   * Return a description of this registration queue implementation
   * 
   * @return
   */
  @Override
  public String getDescription() {
    return "Amazon SQS Queue Implementation";
  }

  /**
   * Perform the message post
   * @param sqs
   * @param queueUrl
   * @param payload
   * @throws AmazonServiceException
   */
  protected void postToQueue(AmazonSQS sqs, String queueUrl, String payload) throws AmazonServiceException {
    if (logger.isDebugEnabled()) {
      logger.debug("Post to SQS Queue - " + payload);
    }
    sqs.sendMessage(new SendMessageRequest(queueUrl,payload));
  }

  /**
   * Create the target queue. If the queue already exists, nothing will happen
   * 
   * @param sqs
   * @param queueName
   * @throws AmazonServiceException
   */
  protected void createQueue(AmazonSQS sqs, String queueName) throws AmazonServiceException {
    CreateQueueRequest queueRequest = new CreateQueueRequest();
    queueRequest.setQueueName(queueName);
    sqs.createQueue(queueRequest);
  }
  
  /**
   * the queue creation can lag. Back off and retry to ensure that the queue is created
   * 
   * @param sqsConnection
   * @param queueName
   * @return
   * @throws Exception
   */
  protected String validateQueueUrl(AmazonSQS sqsConnection, String queueName) throws Exception { 
    String queueUrl = "";
    boolean waitForQueue = true;
    int retryCount = 0;
    while (waitForQueue) {
      try {
        // getQueueUrl throws while the new queue is not yet listed, and that throw drives the
        // retry.
        queueUrl = getQueueUrl(sqsConnection, queueName); 
        waitForQueue = false;
      } catch (Exception exception) {
        retryCount++;
        // Seven attempts in total with six sleeps between them. The last failure is rethrown to
        // initialize.
        if (retryCount > 6) {
          throw exception;
        }
        Thread.sleep(queueCheckSleep.intValue());
      }
    }
    return queueUrl;
  }

  public LinkedBlockingQueue<Registration> getQueue() {
    return queue;
  }

  protected void setQueue(LinkedBlockingQueue<Registration> queue) {
    this.queue = queue;
  }
  
}
