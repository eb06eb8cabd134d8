package com.talveno.mobilize.jte.web.service.impl.registration;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.talveno.mobilize.jte.model.Registration;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationPersistenceInitializationException;
import com.talveno.mobilize.jte.web.service.impl.registration.exception.RegistrationQueueInitializationException;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Consumer side. Reads batches from the SQS queue, stores each registration through the
 * persistence chosen by RegistrationPersistenceFactory, and deletes a message only after it is
 * stored.
 */
public class RegistrationQueueSQSPoll extends RegistrationQueueAmazonSQS implements Runnable {
  
  protected static final Log logger = LogFactory.getLog(RegistrationQueueSQSPoll.class);
  
  /**
   * the handle to the persistence instance to use
   */
  protected RegistrationPersistence storageInstance;

  /**
   * random generator to use for retry pause
   */
  protected Random randGen;
  
  /**
   * The maximum pause, when queue is empty before retry
   */
  protected static final int MAX_EMPTY_QUEUE_PAUSE = 20;
  
  /**
   * The maximum messages to receive when the queue is queried.  This is done in a batch mode
   */
  protected static final int BATCH_REQUEST_SIZE = 10;
  
  /**
   * How long the messages hide when received
   */
  protected static final int VISIBILITY_TIMEOUT = 10;
  
  /**
   * counter to track the registrations processed.  This is purely to count activity
   * it has no real meaning beyond that
   */
  protected AtomicInteger registrationsProcessed;
  
  /**
   * Delay between SQS checks when queue is empty
   */
  protected int delay;
 
  /**
   * Initialize this poll instance
   */
  @Override
  public void initialize() throws RegistrationQueueInitializationException {
    // Order matters. The connection, queue URL, storage and randGen must all exist before the
    // thread starts, because run uses every one of them.
    this.initializeAmazon();
    this.initializeCommon();
    this.startQueueThread("SQS Register Poll Thread");
  }
  
  /**
   * Initialize this poll instance without actually creating the thread. This is useful for writing test
   * programs
   * 
   * @throws RegistrationQueueInitializationException
   */
  protected void initializeNoThread() throws RegistrationQueueInitializationException {
    // Same setup as initialize but without starting the thread, so a caller can drive
    // getRegistrationsFromQueue and persistRegistrations directly.
    this.initializeAmazon();
    this.initializeCommon();
  }
  
  /**
   * Perform intialization that is common to both threaded and non threaded
   * 
   * @throws RegistrationQueueInitializationException
   */
  protected void initializeCommon() throws RegistrationQueueInitializationException {
    this.randGen = this.getRandomSeed();
    this.registrationsProcessed = new AtomicInteger(0);
  }
  
  /**
   * Initialize this poll instance
   */
  private void initializeAmazon() throws RegistrationQueueInitializationException {
    try {
      sqs = getSQSConnection();
      queueName = this.resolveQueueName();
      // The queue is created when missing (the poll may start before the post side has made it);
      // creating returns the URL of the existing queue otherwise.
      queueUrl = sqs.createQueue(queueName).getQueueUrl();
      // Storage follows PARAM1: S3 when it equals S3SAVE ignoring case, otherwise disk.
      this.storageInstance = this.getStorageInstance();
      logger.info("Amazon SQS Queue Polling using persistence " + this.storageInstance.getDescription());
      logger.info("Amazon SQS Queue Polling Initialed, using queue " + queueName);
    } catch (Exception exception) {
      logger.error("Failure to initialize Amazon SQS Queue Polling Instance", exception);
      throw new RegistrationQueueInitializationException(exception.getMessage());
    }
  }
  
  /**
   * this is the thread that will get all registrations that are in an SQS queue and write them to 
   * the configured persistence mechanism
   */
  
  @Override
  public void run() {
    logger.info("Amazon SQS Poll Thread Starting");
    while (continuePoll()) {
      try {
        List<Message> registrationMessages = this.getRegistrationsFromQueue();
        if (!registrationMessages.isEmpty()) {
          this.persistRegistrations(registrationMessages);
        } else {
          // the queue was empty, wait a random number of seconds to try again
          delay = randGen.nextInt(MAX_EMPTY_QUEUE_PAUSE);
          // Checked again so a stop requested during the receive skips the sleep.
          if (continuePoll()) {
            try {
              // nextInt(20) yields 0 to 19, so the pause is 0 to 19 seconds. A delay of 0 polls
              // again immediately.
              Thread.sleep(delay * 1000);
            } catch (Exception discard) {
              // not a problem if its interrupted
            }
          }
        }
      } catch (Exception exception) {
        // Any failure, including a failed receive, is logged and the loop goes straight back to
        // polling with no pause.
        logger.error("Exception writing registration data to storage", exception);
      }
    }
    logger.info("Amazon SQS Poll Thread Terminating");
  }
  
  /**
   * Return a description of this registration queue implementation
   * 
   * @return
   */
  @Override
  public String getDescription() {
    return "Amazon SQS Queue Poll Implementation";
  }

  /**
   * this method will perform a queue poll to retreive the batch of messages (registrations) from the
   * SQS queue
   * @return
   * @throws AmazonServiceException
   */
  protected List<Message> getRegistrationsFromQueue() throws AmazonServiceException {
    // Receive messages
    ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(queueUrl);
    // SQS returns at most 10 messages per receive, so this asks for the largest batch allowed.
    receiveMessageRequest.withMaxNumberOfMessages(new Integer(BATCH_REQUEST_SIZE));
    // Received messages stay hidden for 10 seconds. A message not deleted by then can be received
    // again, so a batch that takes longer to store may save a registration twice.
    receiveMessageRequest.withVisibilityTimeout(new Integer(VISIBILITY_TIMEOUT));
    ReceiveMessageResult result = sqs.receiveMessage(receiveMessageRequest);
    // The list can be empty when nothing is waiting; run then pauses before polling again.
    List<Message> messages = result.getMessages();
    return messages;
  }
  
  /**
   * Given a list of messages (payloads) from the queue, attempt to persist them and once done, delete
   * them from the queue
   * @param registrationMessages
   */
  protected void persistRegistrations(List<Message> registrationMessages) throws AmazonServiceException {
    Iterator<Message> iter = registrationMessages.iterator();
    while (iter.hasNext()) {
      Message message = iter.next();
      try {
        Registration registration = Registration.importRegistrationFromXmlString(message.getBody());
        // Delete only follows a successful store. If storing fails, the message stays in SQS and
        // reappears after the visibility timeout.
        this.storageInstance.persistRegistration(registration);  
        this.deleteQueueMessage(message);
        // Counts only messages that were both stored and deleted.
        this.registrationsProcessed.getAndIncrement();
      } catch (Exception e) {
        // A message that cannot be parsed or stored is logged and skipped here. It is received
        // again on a later poll, with no limit on attempts.
        logger.error("Unable to persist registration " + message.getBody(), e);
      }
    }
    
  }
  
  /**
   * Given a message from the queue, delete it from the queue
   * @param message
   * @throws AmazonServiceException
   */
  protected void deleteQueueMessage(Message message) throws AmazonServiceException {
    DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest();
    deleteMessageRequest.withQueueUrl(this.queueUrl);
    // Deletion needs the receipt handle from this particular receive.
    deleteMessageRequest.setReceiptHandle(message.getReceiptHandle());
    this.sqs.deleteMessage(deleteMessageRequest);
  }
  
  /**
   * Get the persistance instance 
   * @return
   */
  protected RegistrationPersistence getStorageInstance() throws RegistrationPersistenceInitializationException {
    RegistrationPersistenceFactory factory = new RegistrationPersistenceFactory();
    // A new factory is built per call, so PARAM1 is re-read each time.
    return factory.getRegistrationStorageInstance();
  }
  
  /**
   * this method will use the current timestamp to derive a seed value used to generate the queue
   * delay seed for retries
   * 
   * @return
   */
  protected Random getRandomSeed() {
    // generate a random seed value
    int seed = (int) (System.currentTimeMillis() % 100000);
    // The seed is the clock's milliseconds mod 100000; for example, 1700000123456 gives 23456. Two
    // instances started at the same value mod 100000 produce the same delay sequence.
    return new Random(seed);
  }
  
}
