package com.sylavex;

public interface PhysicalInterface {

	/**
	 * \brief Close the connection to the device as well as all associated instances
	 * \return operation success or failure
	 */
	public int close2();

	/**
	 * \brief Open a connection to the Sylavex device
	 * \param eftAddress the string naming the interface and configuration to use
	 * \return operation success or failure
	 */
	public int open2(String eftAddress);

	/**
	 * \brief Send a data buffer to the Sylavex device
	 * \param buffer, the data to send
	 * \param mstimeout, the number of bytes to send
	 * \return operation success or error
	 */
	public int send2(byte[] buffer, int mstimeout);

	/**
	 * \brief Receive a data buffer from the Sylavex device
	 * \param buffer, the data received
	 * \param lengthBuffer, the offset in the buffer where data is written
	 * \param lengthToRead, the maximum number of bytes to read
	 * \param timeout, timeout until data should be received
	 * \return operation success or error
	 */
	public int receive(byte[] buffer, int lengthBuffer, int lengthToRead, int timeout);

	/**
	 * \brief Check whether data is available to be received
	 * \param timeout, timeout until data should be received
	 * \return data to come or not
	 */
	public boolean isDataAvailable(int timeout);

	/**
	 * \brief Check the input stream before sending
	 * \return operation success or failure
	 */
	public int discard();
}
